package com.dalrono.sideload.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.WindowInsets

/**
 * Emits the title and the bordered box as two siblings into the caller's layout, so it only stacks
 * vertically inside a Column such as SimplePage's content.
 */
@Composable
private fun CardBlock(title: String, content: @Composable ColumnScope.() -> Unit) {
    Text(title, color = Ink.slate, modifier = Modifier.padding(bottom = 6.dp), style = TextStyle(fontSize = 12.sp, fontWeight = FontWeight.SemiBold))
    // The border and background use the same shape so the fill does not spill past the rounded
    // corners. The padding comes last so it insets the children inside the filled box.
    Column(
        Modifier.fillMaxWidth().border(1.dp, Ink.line, RoundedCornerShape(14.dp)).background(Ink.card, RoundedCornerShape(14.dp)).padding(14.dp),
        content = content,
    )
}

@Composable
fun SettingsScreen(versionName: String, gitHash: String, canInstall: Boolean, onOpenUnknownApps: () -> Unit, onBack: () -> Unit) {
    SimplePage("Settings", onBack) {
        CardBlock("Install unknown apps") { settingsInstallContent(canInstall, onOpenUnknownApps) }
        Spacer(Modifier.height(16.dp))
        CardBlock("About") { settingsAboutContent(versionName, gitHash) }
    }
}

@Composable
private fun SimplePage(title: String, onBack: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // The background comes before the insets padding, so the colour reaches under the system bars
    // while the header and content stay inside the safe area.
    Column(Modifier.fillMaxSize().background(Ink.bg).windowInsetsPadding(WindowInsets.safeDrawing)) {
        Row(Modifier.padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Text("‹", color = Ink.text, style = TextStyle(fontSize = 26.sp)) }
            Text(title, color = Ink.text, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
        }
        // The padding comes after verticalScroll, so it scrolls with the content instead of
        // staying fixed at the viewport's edges.
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp, vertical = 8.dp),
            content = content
        )
    }
}

@Composable
fun HelpPara(text: String) = Text(
    text,
    color = Ink.text,
    fontSize = 15.sp,
    lineHeight = 22.sp,
    modifier = Modifier.padding(bottom = 14.dp)
)

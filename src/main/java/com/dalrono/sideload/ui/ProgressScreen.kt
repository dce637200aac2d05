/*
 * Renders a full-screen status view for one install, driven entirely by the InstallProgress passed
 * in. The bundle's icon and name head every state, and the progress value selects one of three
 * bodies: success, failure or still running. Nothing is stored here, so the caller must recompose
 * with a new progress value as the install advances. The onOpen and onDone callbacks are only
 * reachable from the finished states.
 */
package com.dalrono.sideload.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dalrono.sideload.install.InstallProgress
import com.dalrono.sideload.parse.ParsedBundle

@Composable
fun ProgressScreen(
    bundle: ParsedBundle,
    progress: InstallProgress,
    onOpen: () -> Unit,
    onDone: () -> Unit,
) {
    // The background is applied before the insets padding, so it also fills behind the system
    // bars. The 24dp padding is added after it, so content clears the bars first and then gets its
    // margin.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Ink.bg)
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .padding(24.dp),
    ) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            AppIcon(bundle, 84.dp)
            Spacer(Modifier.height(16.dp))
            Text(
                bundle.displayAppName(),
                color = Ink.text,
                fontSize = 22.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(28.dp))

            // Branch order matters here. The success test must come first, because the second
            // branch checks only finished and would otherwise also catch successful installs. Any
            // value with finished false lands in the last branch, whatever success holds.
            when {
                progress.finished && progress.success -> {
                    Icon(
                        Icons.Filled.Check, null, tint = Ink.ok,
                        modifier = Modifier.size(40.dp).clip(CircleShape)
                            .background(Ink.surfaceHigh).padding(6.dp),
                    )
                    Spacer(Modifier.height(12.dp))
                    Text(
                        "Installed successfully.",
                        color = Ink.ok, fontSize = 18.sp, fontWeight = FontWeight.Medium,
                    )
                    // On success the message is optional extra detail and is dropped when blank.
                    // The failure branch always shows a message, falling back to fixed text.
                    if (progress.message.isNotBlank()) {
                        Text(
                            progress.message, color = Ink.muted, fontSize = 14.sp,
                            textAlign = TextAlign.Center,
                            modifier = Modifier.padding(top = 8.dp),
                        )
                    }
                    Spacer(Modifier.height(24.dp))
                    Button(
                        onClick = onOpen,
                        shape = RoundedCornerShape(24.dp),
                        colors = ButtonDefaults.buttonColors(Ink.accent, Color(0xFF1A1030)),
                        modifier = Modifier.height(48.dp),
                    ) { Text("Open") }
                    // Done sits below Open as a lower-emphasis text button, so the user can leave
                    // without launching the app.
                    TextButton(onClick = onDone) { Text("Done", color = Ink.text) }
                }
                // This branch is reached only when finished is true and success is false.
                progress.finished -> {
                    Icon(
                        Icons.Filled.Warning, null, tint = Ink.danger,
                        modifier = Modifier.size(40.dp),
                    )
                    Spacer(Modifier.height(12.dp))
                    Text(
                        "Install failed",
                        color = Ink.danger, fontSize = 18.sp, fontWeight = FontWeight.Medium,
                    )
                    // ifBlank swaps in generic text when the message is empty or whitespace, so a
                    // failure never shows without an explanation.
                    Text(
                        progress.message.ifBlank { "The package installer reported a failure." },
                        color = Ink.text, fontSize = 14.sp, textAlign = TextAlign.Center,
                        modifier = Modifier.padding(top = 8.dp),
                    )
                    Spacer(Modifier.height(24.dp))
                    Button(
                        onClick = onDone, shape = RoundedCornerShape(24.dp),
                        colors = ButtonDefaults.buttonColors(Ink.accent, Color(0xFF1A1030)),
                    ) { Text("Done") }
                }
                else -> {
                    // awaitingUser is read only in this branch. Once finished is true, neither the
                    // text nor the bar depends on it.
                    Text(
                        if (progress.awaitingUser) "Confirm the system Install or Update dialog."
                        else "Android is installing your app.",
                        color = Ink.text, fontSize = 16.sp, textAlign = TextAlign.Center,
                    )
                    Spacer(Modifier.height(20.dp))
                    // When not waiting, the fraction is clamped to 0.05..1. A fraction of 0 still
                    // draws a 5% sliver, 0.4 draws 40%, and 1.3 draws a full bar. The bar is 85%
                    // of the column's width, capped at 420dp on wide screens.
                    LinearProgressIndicator(
                        // While the system dialog waits for the user the bar is shown full.
                        progress = { if (progress.awaitingUser) 1f else progress.fraction.coerceIn(0.05f, 1f) },
                        modifier = Modifier
                            .fillMaxWidth(0.85f)
                            .widthIn(max = 420.dp)
                            .height(6.dp)
                            .clip(RoundedCornerShape(3.dp)),
                        color = Ink.accent,
                        trackColor = Ink.surfaceHigh,
                    )
                }
            }
        }
    }
}

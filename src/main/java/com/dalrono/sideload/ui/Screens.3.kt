package com.dalrono.sideload.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Android
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalrono.sideload.parse.ParsedBundle

/**
 * Stateless preview of a parsed bundle; every action goes back through the callbacks. canInstall
 * only feeds PermissionNote, and the Install button is shown either way.
 */
@Composable
fun PreviewScreen(
    bundle: ParsedBundle,
    canInstall: Boolean,
    onBack: () -> Unit,
    onToggleSplit: (zipPath: String) -> Unit,
    onInstall: () -> Unit,
    onAllowUnknown: () -> Unit,
) {
    Box(
        Modifier
            .fillMaxSize()
            .background(Ink.bg)
            .windowInsetsPadding(WindowInsets.safeDrawing)
    ) {
        BoxWithConstraints(Modifier.fillMaxSize()) {
            // At 700dp or more the screen splits into two side-by-side panes; below that,
            // everything goes in one scrolling column.
            val wide = maxWidth >= 700.dp

            Column(Modifier.fillMaxSize()) {
                Row(Modifier.padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                }

                if (wide) {
                    Row(
                        Modifier
                            .weight(1f)
                            .padding(horizontal = 20.dp),
                        horizontalArrangement = Arrangement.spacedBy(20.dp),
                    ) {
                        // Left: app info + permission + notes (scrolls itself)
                        Column(
                            Modifier
                                .weight(1f)
                                .verticalScroll(rememberScrollState())
                        ) {
                            AppHeader(bundle)
                            Spacer(Modifier.height(16.dp))
                            InfoCards(bundle)
                            PermissionNote(canInstall, onAllowUnknown)
                            WarningNotes(bundle)
                            // The button is drawn over the content, so this space lets the last
                            // item scroll out from under it.
                            Spacer(Modifier.height(88.dp)) // FAB clearance
                        }
                        // Right: splits (fills remaining height)
                        Column(Modifier.weight(1f)) {
                            Text(
                                "Splits",
                                color = Ink.muted, fontSize = 13.sp, fontWeight = FontWeight.SemiBold
                            )
                            Spacer(Modifier.height(8.dp))
                            // weight(1f) gives the list whatever height is left below the header
                            // inside its pane.
                            SplitsList(bundle, onToggleSplit, Modifier.weight(1f))
                        }
                    }
                } else {
                    // weight(1f) comes before verticalScroll so the scroll area has a bounded
                    // height between the back row and the bottom.
                    Column(
                        Modifier
                            .weight(1f)
                            .verticalScroll(rememberScrollState())
                            .padding(horizontal = 20.dp)
                    ) {
                        AppHeader(bundle)
                        Spacer(Modifier.height(16.dp))
                        InfoCards(bundle)
                        PermissionNote(canInstall, onAllowUnknown)
                        WarningNotes(bundle)
                        Spacer(Modifier.height(12.dp))
                        Text(
                            "Splits",
                            color = Ink.muted, fontSize = 13.sp, fontWeight = FontWeight.SemiBold
                        )
                        Spacer(Modifier.height(8.dp))
                        // Here the split rows are laid out inline in the shared scroll column. The
                        // toggle key is zipPath, or displayName when zipPath is blank.
                        bundle.splits.forEach { split ->
                            SplitRow(split.displayName, split.kind, split.configValue,
                                split.sizeBytes, split.selected,
                                onClick = { onToggleSplit(split.zipPath.ifBlank { split.displayName }) })
                        }
                        Spacer(Modifier.height(96.dp)) // FAB clearance
                    }
                }
            }
        }

        // Install button, anchored bottom-end.
        ExtendedFloatingActionButton(
            onClick = onInstall,
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(20.dp),
            shape = RoundedCornerShape(28.dp),
            containerColor = Ink.accent,
            contentColor = Color(0xFF1A1030),
        ) {
            // The icon has no description because the "Install" text already labels the button.
            Icon(Icons.Default.Android, contentDescription = null)
            Text("Install", fontWeight = FontWeight.Bold)
        }
    }
}

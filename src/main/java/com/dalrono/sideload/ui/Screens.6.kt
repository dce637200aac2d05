package com.dalrono.sideload.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalrono.sideload.R
import com.dalrono.sideload.parse.ParsedBundle

// ------------------------------------------------------------------------------------------------
// Shared bits
// ------------------------------------------------------------------------------------------------

/**
 * Renders each of the bundle's warnings as its own card, separated by a spacer.
 */
@Composable
private fun WarningNotes(bundle: ParsedBundle) {
    // With no warnings nothing is drawn. The spacer comes before every card, so the first card is
    // also offset from what sits above it.
    for (w in bundle.warnings) {
        Spacer(Modifier.height(10.dp))
        Card(
            Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = Ink.surfaceHigh),
        ) {
            Text(w, Modifier.padding(14.dp), color = Ink.warn, fontSize = 13.sp)
        }
    }
}

/**
 * Lazy list of the bundle's splits. Tapping a row's eye button passes that row's zip path
 * to [onRowSelect].
 */
@Composable
private fun SplitsList(
    bundle: ParsedBundle,
    onRowSelect: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The 96dp bottom padding lets the last row scroll up above that strip.
    LazyColumn(
        modifier = modifier,
        contentPadding = PaddingValues(bottom = 96.dp),
    ) {
        // Compose requires keys to be unique within the list. Two splits with blank paths and the
        // same display name, or one split's path equal to another's display name, would collide
        // and throw.
        items(
            bundle.splits,
            // Key on the zip path; fall back to the display name when the path is blank.
            key = { s -> s.zipPath.ifBlank { s.displayName } },
        ) { s ->
            // Row shape: [text column][eye]. Only the eye button routes taps to the callback.
            Row(
                Modifier
                    .padding(vertical = 3.dp)
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp)),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(
                    Modifier
                        .padding(horizontal = 12.dp, vertical = 10.dp)
                        .weight(1f),
                ) {
                    // Any non-blank badge dims the split name.
                    Text(
                        s.splitName,
                        color = if (s.badge.isBlank()) Ink.textBright else Ink.textDim,
                        fontSize = 14.sp, fontWeight = FontWeight.Bold,
                    )
                    val sizeStr = humanSize(s.sizeBytes)
                    val countStr = "${s.entryCount}"
                    // Parts join with " · ". The badge comes first, and only when it is not blank,
                    // so a row reads badge · size · "N entries" or just size · "N entries".
                    val rowCaption = buildList {
                        if (s.badge.isNotBlank()) add(s.badge)
                        add(sizeStr)
                        add("$countStr ${stringResource(R.string.label_entries)}")
                    }.joinToString(" · ")
                    // The warn colour follows needsWarn alone, whether or not a badge is shown.
                    Text(
                        rowCaption,
                        color = if (s.needsWarn) Ink.warn else Ink.textDim,
                        fontSize = 11.sp,
                    )
                }
                // This passes the raw zip path, which may be blank. The display-name fallback
                // applies only to the list key.
                IconButton(onClick = { onRowSelect(s.zipPath) }) {
                    Icon(
                        Icons.Default.Visibility, contentDescription = stringResource(R.string.cd_view_contents),
                        tint = Ink.accent, modifier = Modifier.size(18.dp),
                    )
                }
            }
        }
    }
}

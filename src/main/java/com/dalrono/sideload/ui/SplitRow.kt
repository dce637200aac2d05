/*
 * Draws one row of a split list: a checkbox, the split's label on one line, and under it a tag
 * naming the split's kind and its size. The row keeps no state of its own. A tap only calls
 * onToggle, and the box changes only when the caller passes a new checked value back.
 */
package com.dalrono.sideload.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalrono.sideload.parse.SizeFormat
import com.dalrono.sideload.parse.SplitKind

@Composable
fun SplitRow(label: String, kind: SplitKind, detail: String?, size: Long, checked: Boolean, onToggle: () -> Unit) {
    // The first padding sits outside the clip and leaves a gap between rows. The second sits
    // inside the rounded background.
    Row(
        Modifier.fillMaxWidth()
            .padding(vertical = 2.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(Ink.surface)
            .padding(horizontal = 8.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Checkbox(
            checked = checked,
            onCheckedChange = { onToggle() },
            colors = CheckboxDefaults.colors(checkedColor = Ink.accent, uncheckedColor = Ink.muted),
        )
        // Weight 1 gives the text the rest of the row, so a long label is cut with an ellipsis.
        Column(Modifier.weight(1f)) {
            Text(
                label, color = Ink.text, fontSize = 14.sp,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            // When detail is null, trim drops the trailing space, so ABI gives "ABI" and not "ABI
            // ".
            val tag = when (kind) {
                SplitKind.BASE -> "Base"
                SplitKind.ABI -> "ABI ${detail ?: ""}".trim()
                SplitKind.DENSITY -> "Density ${detail ?: ""}".trim()
                SplitKind.LANGUAGE -> "Language ${detail ?: ""}".trim()
                SplitKind.FEATURE -> "Feature module"
                SplitKind.FEATURE_CONFIG -> "Feature config ${detail ?: ""}".trim()
                SplitKind.STANDALONE -> "Standalone"
                SplitKind.OTHER -> "Other"
            }
            // A size of 1536 shows as "Base · 1.5 KB", and a negative size shows as "Unknown
            // size".
            Text("$tag · ${SizeFormat.bytes(size)}", color = Ink.muted, fontSize = 12.sp)
        }
    }
}

package com.dalrono.sideload.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Screen shown when a file cannot be opened because it is an encrypted bundle.
@Composable
fun EncryptedScreen(fileName: String, onBack: () -> Unit, onBrowse: () -> Unit) {
    SimplePage("Can\u2019t open this file", onBack) {
        // The file name comes first, so the message can be matched to the file that could not be
        // opened.
        Text(fileName, color = Ink.muted, fontSize = 13.sp, modifier = Modifier.padding(bottom = 12.dp))
        Text(
            "This looks like an old encrypted .apkm file (used around 2020). It is not a regular ZIP, " +
                "and EzApk cannot decrypt it — only the installer from the site that made it can.",
            color = Ink.text,
            fontSize = 15.sp,
            lineHeight = 22.sp,
        )
        Spacer(Modifier.height(12.dp))
        Text(
            "Newer .apkm downloads are ordinary ZIP archives and will open here. " +
                "If you still have the original listing, try downloading the file again.",
            color = Ink.muted,
            fontSize = 14.sp,
            lineHeight = 20.sp,
        )
        Spacer(Modifier.height(20.dp))
        // Offers a way forward besides going back: tapping calls onBrowse, while back navigation
        // is handled by SimplePage through onBack. The label colour is a fixed dark value rather
        // than one from Ink.
        Button(
            onClick = onBrowse,
            colors = ButtonDefaults.buttonColors(containerColor = Ink.accent, contentColor = Color(0xFF1A1030)),
            shape = RoundedCornerShape(24.dp),
        ) { Text("Open another file") }
    }
}

package com.dalrono.sideload.ui

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalrono.sideload.parse.BundleKind
import com.dalrono.sideload.parse.ParsedBundle

@Composable
private fun AppHeader(bundle: ParsedBundle) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        AppIcon(bundle, size = 84.dp)
        Spacer(Modifier.height(12.dp))
        Text(
            bundle.displayAppName(),
            color = Ink.text,
            fontSize = 22.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
        )
        Text(
            when (bundle.kind) {
                BundleKind.APK -> "APK"
                BundleKind.APKM -> "APKM bundle"
                BundleKind.APKS_BUNDLETOOL -> "APKS bundle"
                BundleKind.APKS_SAI -> "APKS bundle"
                BundleKind.XAPK -> "XAPK bundle"
                BundleKind.ZIP_SPLITS -> "Split ZIP"
            },
            color = Ink.muted,
            fontSize = 13.sp,
            modifier = Modifier.padding(top = 4.dp),
        )
    }
}

@Composable
fun AppIcon(bundle: ParsedBundle, size: Dp) {
    // Any failure leaves bmp null and falls through to the letter: a null iconPng, bytes
    // BitmapFactory cannot decode (it returns null), or anything thrown while decoding, which
    // runCatching swallows.
    val bmp = bundle.iconPng?.let {
        runCatching {
            BitmapFactory.decodeByteArray(it, 0, it.size)?.asImageBitmap()
        }.getOrNull()
    }
    // clip comes before background so the fill is drawn with rounded corners.
    Box(
        modifier = Modifier
            .size(size)
            .clip(RoundedCornerShape(18.dp))
            .background(Ink.surfaceHigh),
        contentAlignment = Alignment.Center,
    ) {
        if (bmp != null) {
            // Crop fills the whole square, trimming the edges of a non-square icon.
            Image(
                bitmap = bmp,
                contentDescription = bundle.displayAppName(),
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        } else {
            // No decodable icon: show the first letter of the app name instead.
            Text(
                bundle.displayAppName().take(1).uppercase(),
                color = Ink.accent,
                fontSize = (size.value * 0.4f).sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

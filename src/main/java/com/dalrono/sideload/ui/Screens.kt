package com.dalrono.sideload.ui

import android.content.Intent
import android.provider.Settings
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Matrix
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.asComposePath
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

const val EZ_TAGLINE = "No B.S. Just EZ"

@Composable
fun HomeScreen(
    onBrowse: () -> Unit,
    onHelp: () -> Unit,
    onSettings: () -> Unit,
    loading: Boolean = false,
    error: String? = null,
) {
    // safeDrawing insets keep the gear button and the bottom buttons clear of system bars and
    // cutouts.
    Box(
        Modifier
            .fillMaxSize()
            .background(Ink.bg)
            .windowInsetsPadding(WindowInsets.safeDrawing),
    ) {
        IconButton(onClick = onSettings, modifier = Modifier.align(Alignment.TopEnd).padding(8.dp)) {
            Canvas(Modifier.size(24.dp)) {
                val w = size.width
                // Path coordinates are in a 24-unit box, so s maps them onto the canvas; e.g. a 24
                // dp canvas at density 2.75 is 66 px wide, giving s = 2.75.
                val s = w / 24f
                // scale the 24x24 icon geometry to the canvas size
                fun c(p: android.graphics.Path) = p.asComposePath().apply {
                    // The matrix only scales about the origin, so the icon paths must already
                    // start at 0,0 to fill the canvas.
                    val t = Matrix()
                    t.scale(s, s)
                    transform(t)
                }
                // This stroke width scales with the icon, e.g. 5.5 px when s = 2.75, so the gear
                // outline keeps its proportion at any size.
                drawPath(c(com.dalrono.sideload.icons.EzGear.path()), Ink.text, style = Stroke(2f * s / 1f, cap = StrokeCap.Round, join = StrokeJoin.Round))
                // The marker stroke is a fixed 2 px and does not follow s.
                drawPath(c(com.dalrono.sideload.icons.EzGear.marker()), Ink.text, style = Stroke(2f, cap = StrokeCap.Round, join = StrokeJoin.Round))
            }
        }
        Column(Modifier.fillMaxSize().padding(horizontal = 24.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) {
            // The leftover height is split 0.7 : 0.55 between the two weighted spacers, so about
            // 56% of it sits above the logo and the block rides slightly above centre.
            Spacer(Modifier.weight(0.7f))
            SideloadMark(96.dp)
            Spacer(Modifier.height(16.dp))
            Text("EzApk", color = Ink.text, fontSize = 32.sp, fontWeight = FontWeight.SemiBold)
            Text(EZ_TAGLINE, modifier = Modifier.padding(top = 2.dp), color = Ink.accent, fontSize = 13.sp, letterSpacing = 1.sp)
            Text("Install APK and split bundles", modifier = Modifier.padding(top = 6.dp), color = Ink.muted, fontSize = 14.sp)
            Spacer(Modifier.weight(0.55f))
            Button(
                onClick = onBrowse,
                enabled = !loading,
                modifier = Modifier.fillMaxWidth().height(56.dp),
                shape = RoundedCornerShape(28.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Ink.accent, contentColor = Color(0xFF1A1030)),
            ) {
                Text("Browse files for APK / ZIP / XAPK", fontSize = 15.sp, fontWeight = FontWeight.Medium)
            }
            Spacer(Modifier.height(12.dp))
            OutlinedButton(
                onClick = onHelp,
                modifier = Modifier.fillMaxWidth().height(48.dp),
                shape = RoundedCornerShape(24.dp),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = Ink.text),
            ) { Text("How do I use this app?", fontSize = 14.sp) }
            if (loading) {
                Spacer(Modifier.height(20.dp))
                CircularProgressIndicator(Modifier.size(28.dp), color = Ink.accent, strokeWidth = 3.dp)
                Text("Reading the file…", modifier = Modifier.padding(top = 8.dp), color = Ink.muted, fontSize = 13.sp)
            }
            // A null or blank error shows nothing, so callers can clear the message with an empty
            // string.
            error?.takeIf { it.isNotBlank() }?.let {
                Spacer(Modifier.height(16.dp))
                Text(it, color = Ink.danger, fontSize = 14.sp, textAlign = androidx.compose.ui.text.style.TextAlign.Center)
            }
            Spacer(Modifier.height(28.dp))
        }
    }
}

@Composable
fun HelpScreen(onBack: () -> Unit) = SimplePage("How do I use this app?", onBack) {
    val context = LocalContext.current
    Paragraph("1. Install ADB.\nSideload on Windows needs ADB and a debug-enabled Android phone. Install Platform Tools on Windows, or Termux (Android) / Linux or macOS Terminal, then test your device with `adb devices`.")
    Callout("Why do we need ADB?", "For installing and removing Android apps from a connected phone.", Color(0xFF16820a))
    Paragraph("2. Enable debugging on your phone.\nOpen the Settings menu in your phone's navigation panel, tap the search icon, then search for \"Build number\". Tap it 10 times — this allows Developer Options to appear.")
    Callout("Build Number Link", "Tap deep-links you to the screen below.", Color(0xFF0f5fae))
    // Without FLAG_ACTIVITY_NEW_TASK the launch can fail when LocalContext is not an Activity.
    Callout("Build Number", "", Color(0xFF0f5fae), onClick = { context.startActivity(Intent(Settings.ACTION_DEVICE_INFO_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) })
    Paragraph("Enable this switch\nThis authorizes ADB to install and remove apps over your connection. Your computer's RSA key will be trusted and no further confirmation popups should appear.\nIf confirmation popups or `unauthorized` still appear, reconnect the phone and run `adb kill-server`, `adb start-server`, and `adb devices` in ADB Shell or Termux.")
    Callout("Last step: enable USB debugging for ADB commands, tap OK to the security warning.", "", Color(0xFF16820a))
    Paragraph("3. Done!\nYour phone will remain unlocked until your computer disconnects via ADB. You can now safely remove the USB cable.")
}

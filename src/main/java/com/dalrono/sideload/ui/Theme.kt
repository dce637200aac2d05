/*
 * Provides the app's Material 3 theme and draws its logo mark. SideloadTheme wraps content in
 * MaterialTheme with a dark scheme built from Ink. SideloadMark draws a tray and an arrow on a
 * Canvas, scaling every measurement from the drawing area's size.
 */
package com.dalrono.sideload.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp

/**
 * Roles not listed keep darkColorScheme's defaults; onPrimary is the only colour here not taken
 * from Ink.
 */
private val colors = darkColorScheme(
    primary = Ink.accent,
    onPrimary = Color(0xFF1A1030),
    secondary = Ink.accentDim,
    background = Ink.bg,
    onBackground = Ink.text,
    surface = Ink.surface,
    onSurface = Ink.text,
    error = Ink.danger,
    outline = Ink.stroke,
)

@Composable
fun SideloadTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = colors, content = content)
}

@Composable
fun SideloadMark(size: Dp, modifier: Modifier = Modifier) {
    // accent-coloured tray outline with a downward arrow above it
    Canvas(modifier.size(size)) {
        val w = this.size.width
        val h = this.size.height
        // Stroke width, tray width, corner radius and arrowhead size scale with the shorter side
        // s, so the mark keeps its proportions in a non-square area; vertical positions scale with
        // h.
        val s = minOf(w, h)
        val cx = w / 2f
        val stroke = s * 0.07f
        val trayTop = h * 0.62f
        val trayHalfWidth = s * 0.32f
        val trayLeft = cx - trayHalfWidth
        val trayBottom = h * 0.78f
        // Width works out to 2 × trayHalfWidth, centred on cx: at s = 100 the tray spans cx ± 32.
        drawRoundRect(
            color = Ink.accent,
            topLeft = Offset(trayLeft, trayTop),
            size = Size(trayHalfWidth + (cx - trayLeft), trayBottom - trayTop),
            cornerRadius = CornerRadius(s * 0.08f, s * 0.08f),
            style = Stroke(width = stroke, cap = StrokeCap.Round),
        )
        // The shaft ends at 60% of the height, just above the tray's top edge at 62%.
        val tipY = h * 0.6f
        drawLine(
            color = Ink.text,
            start = Offset(cx, h * 0.18f),
            end = Offset(cx, tipY),
            strokeWidth = stroke,
            cap = StrokeCap.Round,
        )
        // Each arrowhead stroke runs from the tip up and outward by 0.2·s on both axes, so the two
        // strokes form a right-angled V; at s = 100 they end at cx ± 20, tipY − 20.
        drawLine(
            color = Ink.text,
            start = Offset(cx, tipY),
            end = Offset(cx - s * 0.2f, tipY - s * 0.2f),
            strokeWidth = stroke,
            cap = StrokeCap.Round,
        )
        drawLine(
            color = Ink.text,
            start = Offset(cx, tipY),
            end = Offset(cx + s * 0.2f, tipY - s * 0.2f),
            strokeWidth = stroke,
            cap = StrokeCap.Round,
        )
    }
}

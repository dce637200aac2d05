/*
 * A fixed dark palette of ARGB colours used across the interface; Theme maps several of them into
 * the Material dark colour scheme.
 */
package com.dalrono.sideload.ui

import androidx.compose.ui.graphics.Color

object Ink {
    val bg = Color(0xFF0C0B14)
    val surface = Color(0xFF1C1830)
    val surfaceHigh = Color(0xFF262044)
    val accent = Color(0xFFA78BFA)       // primary action color
    val accentDim = Color(0xFF6D5AE0)    // secondary
    val text = Color(0xFFF4F1FF)
    val muted = Color(0xFFB8B0D4)
    val warn = Color(0xFFF5C16C)
    val danger = Color(0xFFFF8A80)       // errors
    val ok = Color(0xFF7DDAA0)
    val stroke = Color(0xFF3B3560)
    val slate = Color(0xFF9C95BE)        // card titles
    /**
     * This is the same Color as stroke, so changing stroke also changes card borders.
     */
    val line = stroke                    // card borders
    val card = Color(0xFF17142A)
    val textBright = Color.White
    val textDim = Color(0xFFA59DC4)
}

package com.dalrono.sideload.parse

import java.util.Locale

/** Human-readable byte counts. */
object SizeFormat {

    /** "512 B", "1.5 KB", "12.3 MB" (powers of 1024); a negative count is unknown. */
    fun bytes(bytes: Long): String {
        if (bytes < 0) return "Unknown size"
        if (bytes < 1024) return "$bytes B"
        var value = bytes / 1024.0
        var unit = 0
        while (value >= 1024 && unit < UNITS.lastIndex) {
            value /= 1024
            unit++
        }
        return String.format(Locale.US, "%.1f %s", value, UNITS[unit])
    }

    private val UNITS = listOf("KB", "MB", "GB", "TB")
}

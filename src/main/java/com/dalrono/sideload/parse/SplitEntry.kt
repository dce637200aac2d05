package com.dalrono.sideload.parse

/**
 * configValue and module are optional; both default to null.
 */
data class SplitEntry(
    val zipPath: String,
    val displayName: String,
    val kind: SplitKind,
    val configValue: String? = null, // arm64-v8a, xxxhdpi, en...
    val module: String? = null,
    val sizeBytes: Long,
    val selected: Boolean,
)

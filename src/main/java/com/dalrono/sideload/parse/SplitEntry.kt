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
    val entryCount: Int = 0, // files inside this split's APK
) {
    /** The config value as the split list shows it: blank for base and feature splits. */
    val badge: String get() = configValue.orEmpty()

    /** A split left out of the install; the wide list shows this in place of a checkbox. */
    val needsWarn: Boolean get() = !selected
}

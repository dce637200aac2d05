package com.dalrono.sideload.parse

/**
 * What an opened file holds: its format, package metadata, splits and OBB files. The metadata starts
 * from the archive's own JSON and is filled in by [ApkMetadata.enrich].
 */
data class ParsedBundle(
    val kind: BundleKind,
    val displayName: String,
    val sizeBytes: Long,
    val packageName: String? = null,
    val appName: String? = null,
    val versionName: String? = null,
    val versionCode: Long? = null,
    val minSdk: Int? = null,
    val certSha256: String? = null,
    val iconBytes: ByteArray? = null,
    val splits: List<SplitEntry> = emptyList(),
    val obbs: List<ObbEntry> = emptyList(),
    val warnings: List<String> = emptyList(),
    val installed: InstalledInfo? = null,
    val compare: InstallCompare = InstallCompare.UNKNOWN,
) {
    val selectedSplits: List<SplitEntry> get() = splits.filter { it.selected }

    /** Unknown (negative) split sizes count as zero. */
    val selectedSize: Long get() = selectedSplits.sumOf { it.sizeBytes.coerceAtLeast(0L) }

    /** The app's name, else its package, else the file's name. */
    fun displayAppName(): String =
        appName?.takeIf { it.isNotBlank() } ?: packageName?.takeIf { it.isNotBlank() } ?: displayName
}

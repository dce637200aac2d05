package com.dalrono.sideload.parse

/** An OBB file inside a bundle and where it goes, relative to shared storage (Android/obb/...). */
data class ObbEntry(
    val zipPath: String,
    val installRelPath: String,
    val size: Long,
)

package com.dalrono.sideload.parse

/** The installed copy of a package, as far as this app can see it. */
data class InstalledInfo(
    val versionName: String?,
    val versionCode: Long,
    val certSha256: String?,
    val visible: Boolean,
)

package com.dalrono.sideload.install

/** The state of the current install, as the Progress screen shows it. */
data class InstallProgress(
    val sessionId: Int = -1,
    val fraction: Float = 0f,
    val awaitingUser: Boolean = false,
    val finished: Boolean = false,
    val success: Boolean = false,
    val message: String = "",
    val packageName: String? = null,
)

package com.dalrono.sideload.install

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Process-wide install state: written by [PackageInstallerSession] while it stages and by
 * [InstallStatusReceiver] when the system answers, read by the UI.
 */
object InstallEvents {
    private val _state = MutableStateFlow(InstallProgress())
    val state: StateFlow<InstallProgress> = _state.asStateFlow()

    fun reset() {
        _state.value = InstallProgress()
    }

    /** Staging progress; a session that has already finished keeps its result. */
    fun staging(sessionId: Int, fraction: Float) = _state.update {
        if (it.finished && it.sessionId == sessionId) it else it.copy(sessionId = sessionId, fraction = fraction)
    }

    /** The system shows its confirmation dialog and waits for the user. */
    fun awaitingUser(sessionId: Int) {
        _state.value = InstallProgress(sessionId = sessionId, fraction = 1f, awaitingUser = true)
    }

    fun finished(sessionId: Int, success: Boolean, message: String, packageName: String?) {
        _state.value = InstallProgress(sessionId, 1f, false, true, success, message, packageName)
    }
}

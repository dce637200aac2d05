/*
 * Turns a PackageInstaller status code and an optional system message into one user-facing text,
 * adding the trimmed system message on a new line only when it tells the user something new.
 */
package com.dalrono.sideload.install

import android.content.pm.PackageInstaller

/** Maps installer status codes to human-readable explanations. */
object StatusMessages {

    fun describe(status: Int, systemMessage: String?): String {
        val base = when (status) {
            PackageInstaller.STATUS_SUCCESS -> "The app was installed successfully."
            PackageInstaller.STATUS_FAILURE -> "Install failed."
            PackageInstaller.STATUS_FAILURE_ABORTED -> "Install was cancelled or aborted."
            PackageInstaller.STATUS_FAILURE_BLOCKED -> "Install was blocked by the system."
            PackageInstaller.STATUS_FAILURE_CONFLICT ->
                "Conflicts with an existing app. This is often a different signing certificate."
            PackageInstaller.STATUS_FAILURE_INCOMPATIBLE ->
                "This package is incompatible with this device."
            PackageInstaller.STATUS_FAILURE_INVALID ->
                "The package is invalid or incomplete."
            PackageInstaller.STATUS_FAILURE_STORAGE ->
                "There is not enough storage to install this app."
            PackageInstaller.STATUS_FAILURE_TIMEOUT -> "Install timed out."
            // Int.MIN_VALUE marks that no status was reported; any other unknown code gets the
            // generic line with its number.
            Int.MIN_VALUE -> "No install status was reported."
            else -> "Install finished with status $status."
        }
        val detail = systemMessage?.trim().orEmpty()
        // The detail is dropped when it is blank or already contained in the base text, ignoring
        // case; for example, STATUS_FAILURE with "install failed." returns just "Install failed."
        return if (detail.isEmpty() || base.contains(detail, ignoreCase = true)) base else "$base\n$detail"
    }
}

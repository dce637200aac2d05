/*
 * Forwards each install status broadcast into InstallEvents, the state the UI collects.
 */
package com.dalrono.sideload.install

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller

/**
 * Receives the status of a committed session ([PackageInstallerSession.ACTION_INSTALL_STATUS]): starts the
 * system's confirmation when it waits for the user, else records the result.
 */
class InstallStatusReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val sessionId = intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1)
        // A missing status defaults to Int.MIN_VALUE, which is not STATUS_SUCCESS and so is
        // recorded as a failure.
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, Int.MIN_VALUE)
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            @Suppress("DEPRECATION")
            val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
            // FLAG_ACTIVITY_NEW_TASK is needed because a receiver's context is not an activity.
            confirm?.let { context.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
            InstallEvents.awaitingUser(sessionId)
            // Returning here keeps the pending status from also being recorded as a finished
            // result.
            return
        }
        InstallEvents.finished(
            sessionId,
            status == PackageInstaller.STATUS_SUCCESS,
            StatusMessages.describe(status, intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)),
            intent.getStringExtra(PackageInstaller.EXTRA_PACKAGE_NAME),
        )
    }
}

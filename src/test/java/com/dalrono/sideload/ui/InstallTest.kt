/*
 * Runs the install flow for an XAPK with one OBB against Robolectric's package installer. It
 * covers the permission gate, confirmation, success with the OBB copy and the app launch, and a
 * failure. install taps Install and idles the main looper until InstallEvents reports the session
 * finished, then returns the session id. answer plays the system's status broadcast to
 * InstallStatusReceiver through a PendingIntent carrying that id. A test therefore calls install
 * before answer, and answer idles the looper so the receiver has run before the screen is checked.
 */
package com.dalrono.sideload.ui

import android.app.PendingIntent
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInstaller
import android.os.Environment
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.dalrono.sideload.install.InstallEvents
import com.dalrono.sideload.install.InstallStatusReceiver
import com.dalrono.sideload.install.PackageInstallerSession
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class InstallTest : AppScreenTest() {

    private val game = "com.example.game"
    private val obb = "Android/obb/$game/main.12.$game.obb"

    /**
     * The XAPK holds a base named after the package, a French split that the English device does
     * not pick, and a 64-byte OBB whose length is checked after the copy.
     */
    private fun openGame() = open(writeFile(activity, "game.xapk", zipBytes(
        "manifest.json" to """{"package_name":"$game","name":"Game","version_name":"1.2","version_code":12}""".toByteArray(),
        "$game.apk" to apkBytes(), "config.fr.apk" to apkBytes(), obb to ByteArray(64) { 7 })))

    /**
     * Install, and wait until the session is committed: Robolectric's installer then answers at once, without a
     * status, through the main looper, which the test's clock does not run by itself.
     */
    private fun install(): Int {
        app.onNodeWithText("Install").performClick()
        assertEquals(Page.PROGRESS, vm.ui.value.page)
        app.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); InstallEvents.state.value.finished }
        return InstallEvents.state.value.sessionId
    }

    /** The system's answer for [sessionId], filled into the PendingIntent that the session was committed with. */
    private fun answer(sessionId: Int, status: Int, extras: Intent.() -> Unit = {}) {
        val intent = Intent(activity, InstallStatusReceiver::class.java)
            .setAction(PackageInstallerSession.ACTION_INSTALL_STATUS).putExtra(PackageInstaller.EXTRA_SESSION_ID, sessionId)
        // FLAG_MUTABLE lets send merge the status and extras into the broadcast. The request code
        // is the session id.
        PendingIntent.getBroadcast(activity, sessionId, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE)
            .send(activity, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, status).apply(extras))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test fun withoutPermissionInstallLeadsToTheSetting() {
        allowInstalls(false)
        // Without permission, the preview shows the gate. Its button opens the unknown-sources
        // setting for this app, and Install stays on the preview page.
        openGame()
        text("Permission needed")
        app.onNodeWithText("Open install settings").performScrollTo().performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, intent.action)
        assertEquals("package:com.testaduralabs.ezapk", intent.dataString)
        app.onNodeWithText("Install").performClick()
        assertEquals(Page.PREVIEW, vm.ui.value.page)
    }

    @Test fun installConfirmsCopiesObbAndOpensTheApp() {
        allowInstalls(true)
        openGame()
        val sessionId = install()
        // Robolectric keeps the session, and it carries the bundle's package name.
        val session = activity.packageManager.packageInstaller.allSessions.single { it.sessionId == sessionId }
        assertEquals(game, session.appPackageName)

        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        // Pending user action shows the confirm text and a full progress bar (1 in 0..1). The
        // application context then starts the confirm intent.
        answer(sessionId, PackageInstaller.STATUS_PENDING_USER_ACTION) { putExtra(Intent.EXTRA_INTENT, confirm) }
        text("Confirm the system Install or Update dialog.")
        app.onNode(hasProgressBarRangeInfo(ProgressBarRangeInfo(1f, 0f..1f))).assertExists()
        assertEquals(confirm.action, shadowOf(activity.application).nextStartedActivity.action)

        answer(sessionId, PackageInstaller.STATUS_SUCCESS) { putExtra(PackageInstaller.EXTRA_PACKAGE_NAME, game) }
        text("Installed successfully.")
        val copied = File(Environment.getExternalStorageDirectory(), obb)
        // The copy runs off the main thread, so the test waits for its note on the screen itself.
        app.waitUntil(10_000) { app.onAllNodesWithText("Copied ${copied.name} to ${copied.parent}.", substring = true).fetchSemanticsNodes().isNotEmpty() }
        // The copy lands in external storage under Android/obb/ and the package, with all 64
        // bytes.
        assertEquals(64L, copied.length())

        val launcher = ComponentName(game, "$game.Main")
        // Open finds the app only once a launcher activity with MAIN and LAUNCHER is registered.
        // That component is then started.
        pm.addActivityIfNotPresent(launcher)
        pm.addIntentFilterForActivity(launcher, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        app.onNodeWithText("Open").performClick()
        assertEquals(launcher, shadowOf(activity.application).nextStartedActivity.component)
        app.onNodeWithText("Done").performClick()
        text("Browse files for APK / ZIP / XAPK")
    }

    @Test fun failedInstallShowsTheReason() {
        allowInstalls(true)
        openGame()
        // STATUS_FAILURE_CONFLICT is shown as the conflict explanation below.
        answer(install(), PackageInstaller.STATUS_FAILURE_CONFLICT)
        text("Install failed")
        text("Conflicts with an existing app. This is often a different signing certificate.")
        app.onNodeWithText("Done").performClick()
        text("Browse files for APK / ZIP / XAPK")
    }
}

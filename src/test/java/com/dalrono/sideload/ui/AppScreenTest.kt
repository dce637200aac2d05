package com.dalrono.sideload.ui

import android.app.PendingIntent
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInstaller
import android.os.Environment
import android.provider.Settings
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import com.dalrono.sideload.MainActivity
import com.dalrono.sideload.install.InstallEvents
import com.dalrono.sideload.install.InstallStatusReceiver
import com.dalrono.sideload.install.PackageInstallerSession
import com.dalrono.sideload.parse.ParsedBundle
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowToast

/** MainActivity as Android starts it, with the user's ways in: the screen, the picker and the system's answers. */
@RunWith(RobolectricTestRunner::class)
abstract class AppScreenTest {
    /** AndroidViewModelFactory keeps the first test's Application in a static; each test here is a new process. */
    @get:Rule(order = 0) val newProcess = object : ExternalResource() {
        override fun before() {
            ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
            InstallEvents.reset()
        }
    }

    @get:Rule(order = 1) val app = createAndroidComposeRule<MainActivity>()

    protected val activity get() = app.activity
    protected val vm get() = ViewModelProvider(activity)[SideloadViewModel::class.java]
    protected val pm get() = shadowOf(activity.packageManager)
    protected val cert = byteArrayOf(1, 2, 3)

    protected fun text(value: String, substring: Boolean = false) = app.onNodeWithText(value, substring).assertExists()

    /** Browse, pick [file] in the picker, and wait until the app has read it. */
    protected fun open(file: File): UiState {
        app.onNodeWithText("Browse files for APK / ZIP / XAPK").performClick()
        PickedDocuments.answer(activity, file)
        app.waitUntil(10_000) { !vm.ui.value.loading && (vm.ui.value.page != Page.HOME || vm.ui.value.error != null) }
        return vm.ui.value
    }

    /** The user changes the system's install setting and comes back. */
    protected fun allowInstalls(allowed: Boolean) {
        pm.setCanRequestPackageInstalls(allowed)
        app.activityRule.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
    }

    protected fun bundle(): ParsedBundle = vm.ui.value.bundle!!

    protected fun selected() = bundle().selectedSplits.map { it.displayName }
}

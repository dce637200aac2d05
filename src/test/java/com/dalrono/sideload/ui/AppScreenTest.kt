package com.dalrono.sideload.ui

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import com.dalrono.sideload.MainActivity
import com.dalrono.sideload.install.InstallEvents
import com.dalrono.sideload.parse.ParsedBundle
import java.io.File
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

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

/*
 * Renders whichever page SideloadViewModel's ui state names, and wires each screen's callbacks
 * back to view-model methods or to system intents. The view model owns all state. App collects its
 * ui and install flows, the when picks a screen from them, and user actions call the view model,
 * which emits the next state. Pages that need a bundle fall through to Home while the bundle is
 * null. The document picker and onResume feed the view model from outside Compose.
 */
package com.dalrono.sideload

import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import com.dalrono.sideload.ui.EncryptedScreen
import com.dalrono.sideload.ui.HelpScreen
import com.dalrono.sideload.ui.HomeScreen
import com.dalrono.sideload.ui.Page
import com.dalrono.sideload.ui.PreviewScreen
import com.dalrono.sideload.ui.ProgressScreen
import com.dalrono.sideload.ui.SettingsScreen
import com.dalrono.sideload.ui.SideloadTheme
import com.dalrono.sideload.ui.SideloadViewModel

/** The start: shows the page that [SideloadViewModel] is on and joins every screen to it and to the system. */
class MainActivity : ComponentActivity() {

    /**
     * The viewModels delegate ties this view model to the activity's ViewModelStore, so it
     * survives rotation, and the picker callback and Compose share one instance.
     */
    private val vm: SideloadViewModel by viewModels()

    /** The system's document picker; the picked file goes to the view model. */
    private val pick = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let { vm.openUri(it, null) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme has to be set before super.onCreate so that it applies to the window the
        // activity sets up.
        setTheme(R.style.Theme_Sideload)
        super.onCreate(savedInstanceState)
        // The surface makes the theme's onBackground the content colour on every screen.
        setContent { SideloadTheme { Surface(color = MaterialTheme.colorScheme.background) { App() } } }
    }

    /** The user may come back from the system's install setting. */
    override fun onResume() {
        super.onResume()
        // Reading the permission again here picks up any change the user made in the unknown-apps
        // setting while away.
        vm.refreshPermission()
    }

    /**
     * No MIME filter is applied, so any document can be picked, and its type is left to the view
     * model.
     */
    private fun browse() = pick.launch(arrayOf("*/*"))

    private fun openUnknownAppsSettings() = startActivity(vm.unknownAppsIntent())

    @Composable
    private fun App() {
        val ui by vm.ui.collectAsState()
        val progress by vm.install.collectAsState()

        // Each finished install goes to onInstallFinished once; its own rewrite of the message keeps the key.
        var handedOver by rememberSaveable { mutableStateOf("") }
        LaunchedEffect(progress) {
            // The key pairs session and outcome, e.g. "7:true", so a later session or a changed
            // result hands over again, while a new message alone does not; rememberSaveable keeps
            // the key across recreation.
            val key = "${progress.sessionId}:${progress.success}"
            if (progress.finished && key != handedOver) {
                handedOver = key
                vm.onInstallFinished(progress.success, progress.packageName)
            }
        }
        // Back is only intercepted off Home; on Home the system's default back handling runs.
        BackHandler(enabled = ui.page != Page.HOME) {
            if (ui.page == Page.PREVIEW) vm.goBackFromPreview() else vm.goHome()
        }

        // A local val lets the bundle != null checks below smart-cast it for the screens.
        val bundle = ui.bundle
        // Branches are tried in order, so Preview or Progress with a null bundle falls through to
        // Home.
        when {
            ui.page == Page.HELP -> HelpScreen(onBack = vm::goHome)
            ui.page == Page.SETTINGS -> SettingsScreen(
                versionName = BuildConfig.VERSION_NAME,
                gitHash = BuildConfig.GIT_HASH,
                canInstall = ui.canInstall,
                onOpenUnknownApps = ::openUnknownAppsSettings,
                onBack = vm::goHome,
            )
            ui.page == Page.ENCRYPTED -> EncryptedScreen(ui.sourceName.orEmpty(), onBack = vm::goHome, onBrowse = ::browse)
            ui.page == Page.PREVIEW && bundle != null -> PreviewScreen(
                bundle = bundle,
                canInstall = ui.canInstall,
                onBack = vm::goBackFromPreview,
                onToggleSplit = vm::toggleSplit,
                onInstall = {
                    vm.startInstall()
                    // Preview has no place for an error, so it shows as a toast.
                    val error = vm.ui.value.error
                    if (error != null && vm.ui.value.page == Page.PREVIEW) {
                        // The state is read right after startInstall returns, so a toast appears
                        // only if an error is already set by then and the page is still Preview.
                        Toast.makeText(this, error, Toast.LENGTH_LONG).show()
                    }
                },
                onAllowUnknown = ::openUnknownAppsSettings,
            )
            ui.page == Page.PROGRESS && bundle != null -> ProgressScreen(
                bundle = bundle,
                progress = progress,
                onOpen = { vm.launchInstalled() },
                onDone = vm::goHome,
            )
            else -> HomeScreen(
                onBrowse = ::browse,
                onHelp = { vm.go(Page.HELP) },
                onSettings = { vm.go(Page.SETTINGS) },
                loading = ui.loading,
                error = ui.error,
            )
        }
    }
}

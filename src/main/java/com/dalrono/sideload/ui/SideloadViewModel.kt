/*
 * Drives a sideload flow: a shared file is copied into the app cache, parsed into a bundle,
 * narrowed by split selection and then installed. openUri runs ingest on the IO dispatcher, which
 * writes the copy under cacheDir/incoming, stores it as sourceFile and returns a parse result that
 * picks the next page. startInstall and onInstallFinished both need bundle and sourceFile to be
 * set. Install progress comes from the shared InstallEvents state. The incoming folder is deleted
 * when a new file is opened, when leaving Preview and when the view model is cleared.
 */
package com.dalrono.sideload.ui

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dalrono.sideload.install.InstallEvents
import com.dalrono.sideload.install.InstallProgress
import com.dalrono.sideload.install.PackageInstallerSession
import com.dalrono.sideload.parse.ApkMetadata
import com.dalrono.sideload.parse.BundleParser
import com.dalrono.sideload.parse.ParseResult
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class SideloadViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * Holds all screen state; each change replaces the whole UiState through copy.
     */
    private val _ui = MutableStateFlow(UiState())
    val ui: StateFlow<UiState> = _ui.asStateFlow()

    /**
     * Exposes InstallEvents.state directly, so results reported by the installer outside this
     * class show up here without forwarding.
     */
    val install: StateFlow<InstallProgress> = InstallEvents.state
    private val installer = PackageInstallerSession(app)

    fun refreshPermission() {
        _ui.value = _ui.value.copy(canInstall = installer.canInstallUnknownApps())
    }

    fun unknownAppsIntent() = installer.unknownAppsSettingsIntent()

    fun go(page: Page) {
        _ui.value = _ui.value.copy(page = page)
    }

    /**
     * Unlike goBackFromPreview, this keeps bundle and sourceFile, so the cached copy stays on
     * disk.
     */
    fun goHome() { _ui.value = _ui.value.copy(page = Page.HOME, error = null, sourceName = null) }

    /** Returning from Preview back to Home removes the cached copy. */
    fun goBackFromPreview() {
        _ui.value = _ui.value.copy(page = Page.HOME, error = null, bundle = null, sourceFile = null)
        cleanupCache()
    }

    /** Loads the file behind the given URI and moves to the matching page. */
    fun openUri(uri: Uri, displayName: String?) {
        val app = getApplication<Application>()
        viewModelScope.launch {
            _ui.value = _ui.value.copy(page = Page.HOME, loading = true, error = null)
            val result = withContext(Dispatchers.IO) {
                // Exceptions from copying or parsing are caught here and shown as the error on the
                // Home page; return@launch skips the result handling below.
                runCatching { ingest(app, uri, displayName) }
            }.getOrElse { ex ->
                _ui.value = _ui.value.copy(
                    loading = false, page = Page.HOME,
                    error = "Could not open the file: ${ex.message ?: ex.javaClass.simpleName}"
                )
                return@launch
            }
            when (result) {
                is ParseResult.Ok -> _ui.value = _ui.value.copy(
                    loading = false, bundle = result.bundle, page = Page.PREVIEW, error = null)
                is ParseResult.EncryptedApkm -> _ui.value = _ui.value.copy(
                    loading = false, page = Page.ENCRYPTED,
                    sourceName = result.sourceName,
                    bundle = null,
                )
                is ParseResult.Failed -> _ui.value = _ui.value.copy(
                    loading = false, page = Page.HOME, error = result.message, bundle = null)
            }
        }
    }

    /** Copies the shared content into the app cache and parses it. */
    private fun ingest(app: Application, uri: Uri, displayName: String?): ParseResult {
        // Deletes any earlier copy first, so only one incoming file exists at a time.
        cleanupCache()
        val dir = File(app.cacheDir, "incoming").apply { mkdirs() }
        // A name like "dl/app.apks" becomes "app.apks"; without a display name the provider is
        // queried, and "package.apk" is the last fallback.
        val rawName = displayName?.substringAfterLast('/')
            ?: queryName(app, uri) ?: "package.apk"
        // An empty name cannot be used as a file name, so it falls back to "package.bin".
        val name = sanitize(rawName)
            .ifBlank { "package.bin" }
        val file = File(dir, name)
        // A null stream from the resolver yields Failed with the unsanitized name.
        app.contentResolver.openInputStream(uri)?.use { input ->
            file.outputStream().use { out -> input.copyTo(out) }
        } ?: return ParseResult.Failed(rawName, "Could not read the chosen file.")
        // Set before parsing, so sourceFile points at the copy even when parsing fails; update is
        // used because this runs on the IO thread.
        _ui.update { it.copy(sourceFile = file) }
        val profile = ApkMetadata.deviceProfile(app)
        val parsed = BundleParser.parse(file, rawName, profile)
        // Enrich the parsed bundle with metadata (best-effort).
        return if (parsed is ParseResult.Ok) {
            // Enrichment failure keeps the plain parsed bundle; the meta folder sits inside
            // incoming and is removed with it.
            val enriched = runCatching {
                ApkMetadata.enrich(app, File(dir, "meta"), file, parsed.bundle)
            }.getOrElse { parsed.bundle }
            ParseResult.Ok(enriched)
        } else parsed
    }

    /**
     * Returns null on any exception, an empty cursor or a missing column.
     */
    private fun queryName(app: Application, uri: Uri): String? =
        runCatching {
            app.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { c ->
                    if (c.moveToFirst()) {
                        val index = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                        if (index >= 0) c.getString(index) else null
                    } else null
                }
        }.getOrNull()

    /**
     * Each character outside letters, digits, dot, underscore and hyphen becomes an underscore, so
     * "my app.apk" turns into "my_app.apk"; the result is cut to 180 characters.
     */
    private fun sanitize(n: String) = n.replace(Regex("[^A-Za-z0-9._-]"), "_").take(180)

    // ---- Selection ----------------------------------------------------

    fun toggleSplit(key: String) {
        val bundle = _ui.value.bundle ?: return
        val updated = bundle.copy(splits = bundle.splits.map {
            // A split's key is its zipPath, or its displayName when zipPath is blank; every split
            // with that key is flipped.
            if (it.zipPath.ifBlank { it.displayName } == key) it.copy(selected = !it.selected) else it
        })
        _ui.value = _ui.value.copy(bundle = updated)
    }

    // ---- Install ------------------------------------------------------

    fun startInstall() {
        refreshPermission()
        // Checked again after refreshing so canInstall is false on the page that asks for the
        // permission.
        if (!installer.canInstallUnknownApps()) {
            _ui.value = _ui.value.copy(canInstall = false)
            return
        }
        val bundle = _ui.value.bundle ?: return
        val source = _ui.value.sourceFile ?: return
        if (bundle.selectedSplits.isEmpty()) {
            _ui.value = _ui.value.copy(error = "Select at least one APK to install.")
            return
        }
        // Reset before switching pages so the progress page does not show a previous result.
        InstallEvents.reset()
        _ui.value = _ui.value.copy(page = Page.PROGRESS, error = null)
        viewModelScope.launch(Dispatchers.IO) {
            // A failure to start is reported as a finished, unsuccessful event with session id -1.
            runCatching { installer.start(source, bundle) }
                .onFailure { ex ->
                    InstallEvents.finished(
                        -1,
                        false,
                        "Could not start the install: ${ex.message ?: ex.javaClass.simpleName}",
                        bundle.packageName
                    )
                }
        }
    }

    /** After a successful install, copies OBB files and appends their result to the install message. */
    fun onInstallFinished(success: Boolean, packageName: String?) {
        if (!success) return
        val source = _ui.value.sourceFile ?: return
        val bundle = _ui.value.bundle ?: return
        viewModelScope.launch(Dispatchers.IO) {
            // A failed OBB copy gives null and leaves the install message unchanged.
            val obbMsg = runCatching { installer.copyObbs(source, bundle) }.getOrNull()
            if (!obbMsg.isNullOrBlank()) {
                val cur = InstallEvents.state.value
                // The copy runs in the background, so the state is read again and only a still
                // successful result is extended; "Installed" plus "2 OBB files copied" becomes two
                // lines.
                if (cur.finished && cur.success) {
                    InstallEvents.finished(
                        cur.sessionId, true,
                        listOf(cur.message, obbMsg).filter { it.isNotBlank() }.joinToString("\n"),
                        packageName ?: bundle.packageName
                    )
                }
            }
        }
    }

    fun launchInstalled(): Boolean {
        val app = getApplication<Application>()
        // Prefers the package name from the install result and falls back to the parsed bundle.
        val pkg = install.value.packageName ?: _ui.value.bundle?.packageName ?: return false
        val intent = app.packageManager.getLaunchIntentForPackage(pkg) ?: return false
        // Needed because the activity is started from the application context, not from an
        // activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        app.startActivity(intent)
        return true
    }

    // ---- Cleanup ------------------------------------------------------

    private fun cleanupCache() {
        val dir = File(getApplication<Application>().cacheDir, "incoming")
        // Deletion errors are ignored; a leftover folder is removed by the next call.
        runCatching { dir.deleteRecursively() }
    }

    override fun onCleared() {
        super.onCleared()
        cleanupCache()
    }
}

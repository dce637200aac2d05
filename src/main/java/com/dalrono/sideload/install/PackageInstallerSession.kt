/*
 * Builds a full-install PackageInstaller session from a parsed bundle, streams the chosen split
 * files into it, and commits it with a broadcast PendingIntent aimed at InstallStatusReceiver.
 * Progress and errors go to InstallEvents as staging fractions that rise from 0.02 to 0.95. The
 * final install result arrives later through the receiver, not from start. Every split goes
 * through writeToSession. A separate copyObbs step extracts OBB entries from the same archive into
 * shared storage, and obbDestination keeps them inside the Android/obb root.
 */
package com.dalrono.sideload.install

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import com.dalrono.sideload.parse.BundleKind
import com.dalrono.sideload.parse.ParsedBundle
import com.dalrono.sideload.parse.SplitEntry
import com.dalrono.sideload.parse.SplitKind
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.util.zip.ZipFile

/**
 * Stages an APK bundle into a [PackageInstaller] session and commits it.
 */
class PackageInstallerSession(private val context: Context) {

    fun canInstallUnknownApps(): Boolean =
        context.packageManager.canRequestPackageInstalls()

    fun unknownAppsSettingsIntent(): Intent =
        Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}"))

    /**
     * Streams the selected splits into a staged session and commits it. Progress and
     * failures are published through [InstallEvents].
     */
    fun start(sourceFile: File, bundle: ParsedBundle) {
        // Clears earlier event state before anything is published, including the early failure
        // below.
        InstallEvents.reset()

        val installer = context.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
            bundle.packageName?.let { setAppPackageName(it) }
        }

        // The fallback list can itself be empty, which the check below catches.
        val selected: List<SplitEntry> = bundle.selectedSplits.ifEmpty {
            // Nothing selected: fall back to the base or standalone APKs.
            bundle.splits.filter { it.kind == SplitKind.BASE || it.kind == SplitKind.STANDALONE }
        }
        if (selected.isEmpty()) {
            // -1 stands in the session id slot because no session has been created yet.
            InstallEvents.finished(-1, false, "No APK splits were selected.", bundle.packageName)
            return
        }
        // The declared total is the sum of the selected sizes, clamped at zero; for example, two
        // entries of -1 would sum to -2 and be sent as 0.
        params.setSize(selected.sumOf { it.sizeBytes }.coerceAtLeast(0L))

        val sessionId = installer.createSession(params)
        InstallEvents.staging(sessionId, 0.02f)
        val session = installer.openSession(sessionId)
        // Any exception from here through commit abandons the session, so it is not left staged.
        try {
            when (bundle.kind) {
                BundleKind.APK -> {
                    // A plain APK bundle writes the whole source file as a single base.apk entry,
                    // sized from the first selected split only.
                    FileInputStream(sourceFile).use { input ->
                        writeToSession(session, "base.apk", selected.first().sizeBytes, input)
                    }
                    InstallEvents.staging(sessionId, 0.9f)
                }
                else -> ZipFile(sourceFile).use { zip ->
                    selected.forEachIndexed { index, split ->
                        val entry = zip.getEntry(split.zipPath)
                            ?: error("Missing split in archive: ${split.zipPath}")
                        zip.getInputStream(entry).use { input ->
                            writeToSession(
                                session,
                                split.displayName.ifBlank { "split-$index.apk" },
                                split.sizeBytes,
                                input,
                            )
                        }
                        // Example: with 4 splits, finishing the second gives 0.05 + 0.85 × 2/4 =
                        // 0.475; the last split reaches 0.9, matching the APK branch.
                        InstallEvents.staging(sessionId, 0.05f + 0.85f * ((index + 1).toFloat() / selected.size))
                    }
                }
            }

            // On Android 12 and later a PendingIntent must declare its mutability, and it must be
            // mutable here so the installer can add its status extras to the broadcast.
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)
            val intent = Intent(context, InstallStatusReceiver::class.java).apply {
                action = ACTION_INSTALL_STATUS
                putExtra(PackageInstaller.EXTRA_SESSION_ID, sessionId)
            }
            // The session id is used as the request code so each session gets its own
            // PendingIntent, rather than FLAG_UPDATE_CURRENT replacing the extras of another
            // pending session's intent.
            val pending = PendingIntent.getBroadcast(context, sessionId, intent, flags)
            // commit returns before the install finishes; the outcome is delivered asynchronously
            // to InstallStatusReceiver.
            session.commit(pending.intentSender)
            InstallEvents.staging(sessionId, 0.95f)
        } catch (t: Exception) {
            // Wrapped so that a failing abandon does not replace the original error reported
            // below.
            runCatching { session.abandon() }
            InstallEvents.finished(
                sessionId,
                false,
                "Could not start the install session: ${t.message ?: t.javaClass.simpleName}",
                bundle.packageName,
            )
        } finally {
            // Runs after both commit and abandon; errors from close are ignored.
            runCatching { session.close() }
        }
    }

    /**
     * Copies one stream into a named session entry and fsyncs it before the stream closes, so the
     * bytes are on disk before commit.
     */
    private fun writeToSession(
        session: PackageInstaller.Session,
        name: String,
        sizeBytes: Long,
        input: InputStream,
    ) {
        // Strip any path component; session entry names must be flat.
        val flatName = name.substringAfterLast('/').ifBlank { "split.apk" }
        // A length of -1 tells openWrite the size is unknown, used when the split reports zero or
        // a negative size.
        session.openWrite(flatName, 0, if (sizeBytes > 0) sizeBytes else -1).use { out ->
            input.copyTo(out)
            session.fsync(out)
        }
    }

    /**
     * Extracts the bundle's OBB files under `Android/obb`. Returns a user-facing note, or
     * null when there is nothing to report. Failures are reported in the note.
     */
    fun copyObbs(sourceFile: File, bundle: ParsedBundle): String? {
        // Returns before opening the archive when there are no OBBs.
        if (bundle.obbs.isEmpty()) return null
        val messages = mutableListOf<String>()
        try {
            ZipFile(sourceFile).use { zip ->
                for (obb in bundle.obbs) {
                    // OBB entries absent from the archive are skipped with no message.
                    val entry = zip.getEntry(obb.zipPath) ?: continue
                    val destination = obbDestination(obb.installRelPath)
                    if (destination == null) {
                        messages += "Could not place ${obb.installRelPath} (Android/obb is not writable here)."
                        continue
                    }
                    destination.parentFile?.mkdirs()
                    zip.getInputStream(entry).use { input ->
                        destination.outputStream().use { out -> input.copyTo(out) }
                    }
                    messages += "Copied ${destination.name} to ${destination.parent}."
                }
            }
        } catch (t: Exception) {
            // One exception stops the whole loop; notes for OBBs already copied are kept and this
            // failure note is appended.
            messages += "OBB copy failed: ${t.message ?: t.javaClass.simpleName}. " +
                "You can copy the file yourself to Android/obb/${bundle.packageName ?: "package"}."
        }
        // An empty list, such as when every entry was missing, becomes null.
        return messages.joinToString("\n").ifBlank { null }
    }

    /**
     * Maps a bundle-relative OBB path to a file under external storage's Android/obb, or returns
     * null if it would resolve outside that directory; "main.obb" becomes Android/obb/main.obb,
     * while "../x" canonicalises outside and is refused.
     */
    private fun obbDestination(rel: String): File? {
        val clean = rel.removePrefix("/")
        val relative = if (clean.startsWith("Android/obb/")) clean else "Android/obb/$clean"
        val root = Environment.getExternalStorageDirectory() ?: return null
        val destination = File(root, relative)
        // Refuse anything that escapes the shared obb root.
        val obbRoot = File(root, "Android/obb").canonicalFile
        // Adding the separator stops a sibling such as Android/obbX from passing the prefix test,
        // and it also rejects the obb root itself.
        return if (destination.canonicalFile.path.startsWith(obbRoot.path + File.separator)) destination else null
    }

    companion object {
        /** Broadcast action carrying a [PackageInstaller.EXTRA_SESSION_ID] extra. */
        val ACTION_INSTALL_STATUS = "com.testaduralabs.ezapk.INSTALL_STATUS"
    }
}

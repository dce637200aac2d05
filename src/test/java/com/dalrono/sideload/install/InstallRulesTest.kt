/*
 * Robolectric checks of the install path: the status texts, how staging moves the shared
 * InstallEvents progress, and where OBB files are copied. The helpers write a real zip of 10-byte
 * entries into the cache directory and build a bundle for package com.a whose splits name entries
 * in it. InstallEvents is process-wide, so each check reads its state right after the call it
 * tests.
 */
package com.dalrono.sideload.install

import android.content.pm.PackageInstaller
import android.os.Environment
import com.dalrono.sideload.parse.BundleKind
import com.dalrono.sideload.parse.ObbEntry
import com.dalrono.sideload.parse.ParsedBundle
import com.dalrono.sideload.parse.SplitEntry
import com.dalrono.sideload.parse.SplitKind
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class InstallRulesTest {
    private val context = RuntimeEnvironment.getApplication()
    private val installer = PackageInstallerSession(context)

    /**
     * Every call rewrites the same bundle.zip, so each check sees only the names it passes.
     */
    private fun archive(vararg names: String) = File(context.cacheDir, "bundle.zip").apply {
        ZipOutputStream(outputStream()).use { zip -> names.forEach { zip.putNextEntry(ZipEntry(it)); zip.write(ByteArray(10)); zip.closeEntry() } }
    }

    private fun split(path: String, kind: SplitKind = SplitKind.ABI, selected: Boolean = true) =
        SplitEntry(path, path, kind, sizeBytes = 10, selected = selected)

    private fun bundle(vararg splits: SplitEntry, obbs: List<ObbEntry> = emptyList()) =
        ParsedBundle(BundleKind.ZIP_SPLITS, "bundle.zip", 100, packageName = "com.a", splits = splits.toList(), obbs = obbs)

    @Test fun describesInstallerStatus() {
        assertEquals("The app was installed successfully.", StatusMessages.describe(PackageInstaller.STATUS_SUCCESS, null))
        // The system message is trimmed and added on a second line.
        assertEquals("There is not enough storage to install this app.\nINSTALL_FAILED_INSUFFICIENT_STORAGE",
            StatusMessages.describe(PackageInstaller.STATUS_FAILURE_STORAGE, " INSTALL_FAILED_INSUFFICIENT_STORAGE "))
        // Here the system text "install failed" is not appended to the description.
        assertEquals("Install failed.", StatusMessages.describe(PackageInstaller.STATUS_FAILURE, "install failed"))
        assertEquals("No install status was reported.", StatusMessages.describe(Int.MIN_VALUE, ""))
        assertEquals("Install finished with status 42.", StatusMessages.describe(42, null))
    }

    @Test fun stagingProgressRunsAcrossTheSplits() {
        InstallEvents.reset()
        val fractions = mutableListOf<Float>()
        // Dispatchers.Unconfined starts the collector at once, before start runs, so every
        // fraction emitted afterwards is recorded.
        @Suppress("OPT_IN_USAGE")
        val watch = GlobalScope.launch(Dispatchers.Unconfined) { InstallEvents.state.collect { fractions += it.fraction } }
        installer.start(archive("a.apk", "b.apk", "c.apk", "d.apk"), bundle(split("a.apk", SplitKind.BASE), split("b.apk"), split("c.apk"), split("d.apk")))
        watch.cancel()
        // Leading zeros from the reset are dropped and values are rounded to four places. After
        // 0.02, each of the four splits moves progress to 0.05 + 0.85 × k / 4 (0.2625 for k = 1)
        // up to 0.9, and then it reaches 0.95.
        assertEquals(listOf(0.02f, 0.2625f, 0.475f, 0.6875f, 0.9f, 0.95f), fractions.dropWhile { it == 0f }.map { Math.round(it * 10000) / 10000f })
        // Staging opened exactly one session, and that session names the bundle's package.
        assertTrue(context.packageManager.packageInstaller.allSessions.single().appPackageName == "com.a")
    }

    @Test fun reportsWhatCannotBeStaged() {
        // The split names an entry the archive lacks, so staging fails.
        installer.start(archive("a.apk"), bundle(split("missing.apk")))
        val state = InstallEvents.state.value
        assertEquals(listOf(true, false, "Could not start the install session: Missing split in archive: missing.apk"),
            listOf(state.finished, state.success, state.message))
        assertTrue(context.packageManager.packageInstaller.allSessions.isEmpty()) // abandoned

        // Nothing selected and no base or standalone APK to fall back on: nothing starts.
        installer.start(archive("a.apk"), bundle(split("b.apk", selected = false)))
        assertEquals("No APK splits were selected.", InstallEvents.state.value.message)
    }

    @Test fun copiesObbsOnlyIntoAndroidObb() {
        val root = Environment.getExternalStorageDirectory()
        // The four cases are a full Android/obb path, a path relative to Android/obb, a path that
        // climbs out with .., and an entry the archive lacks.
        val obbs = listOf(
            ObbEntry("main.obb", "Android/obb/com.a/main.obb", 10),
            ObbEntry("patch.obb", "com.a/patch.obb", 10),
            ObbEntry("evil.obb", "Android/obb/../../evil.obb", 10),
            ObbEntry("gone.obb", "Android/obb/com.a/gone.obb", 10),
        )
        val note = installer.copyObbs(archive("main.obb", "patch.obb", "evil.obb"), bundle(obbs = obbs))!!.lines()
        val dir = File(root, "Android/obb/com.a")
        // Only three lines are expected, because gone.obb, absent from the archive, adds none.
        assertEquals(listOf(
            "Copied main.obb to $dir.",
            "Copied patch.obb to $dir.",
            "Could not place Android/obb/../../evil.obb (Android/obb is not writable here).",
        ), note)
        assertEquals(10L, File(dir, "patch.obb").length())
        // No evil.obb was written in the storage root's parent directory.
        assertTrue(!File(root.parentFile, "evil.obb").exists())
        // A bundle without OBBs yields null rather than an empty note.
        assertNull(installer.copyObbs(archive("main.obb"), bundle()))
    }
}

/*
 * Drives MainActivity through Robolectric and the Compose test rule, one user flow per test: the
 * home, help and settings pages, opening each bundle format, refusing bad files, and choosing
 * splits on narrow and wide screens. Files are built with the Fixtures helpers and picked through
 * open, and each test then checks both the screen text and the view model's state. The package
 * manager shadow is primed before a file is opened, because the preview reads archive info and the
 * installed copy from it. Back returns home between flows within a test, since open starts with
 * the home page's Browse button.
 */
package com.dalrono.sideload.ui

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.provider.Settings
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowToast

class AppTest : AppScreenTest() {
    @Test fun startsOnHome() {
        text("EzApk")
        text(EZ_TAGLINE)
        text("Browse files for APK / ZIP / XAPK")
        text("How do I use this app?")
        app.onNodeWithText("Settings").assertIsDisplayed() // the word on the gear button
        assertEquals("com.testaduralabs.ezapk", activity.packageName)
    }

    @Test fun helpShowsStepsAndBuildNumberOpensDeviceInfo() {
        app.onNodeWithText("How do I use this app?").performClick()
        text("1. Install ADB.", substring = true)
        app.onNodeWithText("Build Number").performScrollTo().performClick()
        // nextStartedActivity takes the most recent started intent off the shadow's queue.
        assertEquals(Settings.ACTION_DEVICE_INFO_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        // The ‹ text is this page's back control and leads home.
        app.onNodeWithText("‹").performClick()
        text("Browse files for APK / ZIP / XAPK")
    }

    @Test fun settingsShowsPermissionAndAbout() {
        // Permission is turned off first so the not-allowed text shows. Later, allowInstalls
        // resumes the activity, and the page updates to the allowed text without being reopened.
        allowInstalls(false)
        app.onNodeWithText("Settings").performClick()
        text("EzApk is not allowed to install apps yet.")
        text("EzApk") // R.string.app_name, from the resources that aapt linked
        text("Version 0.3")
        text("Build ec19f749")
        app.onNodeWithText("Open system setting").performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, intent.action)
        // The settings intent names this app's own package through a package: URI.
        assertEquals("package:com.testaduralabs.ezapk", intent.dataString)
        allowInstalls(true)
        text("EzApk is allowed to install apps.")
        app.onNodeWithText("‹").performClick()
        text("Browse files for APK / ZIP / XAPK")
    }

    /**
     * Native graphics makes drawing the decor view produce real pixels for the brightness check at
     * the end.
     */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun apkPreviewShowsMetadataAndComparesWithInstalledCopy() {
        val file = writeFile(activity, "notes.apk", apkBytes(files = 5))
        // The archive info is registered for the copy under cacheDir/incoming. That copy is the
        // path the app reads, not the picked file.
        pm.setPackageArchiveInfo(File(activity.application.cacheDir, "incoming/notes.apk").path, packageInfo("com.example.notes", "2.0", 20, cert, minSdk = 31))
        // An installed 1.0 (10) with the same certificate makes 2.0 (20) an upgrade.
        pm.installPackage(packageInfo("com.example.notes", "1.0", 10, cert))
        assertEquals(Page.PREVIEW, open(file).page)
        text("APK")
        app.onAllNodesWithText("com.example.notes")[1].assertExists() // the Package card; the header shows it too
        text("New: 2.0 (20)")
        text("Installed: 1.0 (10)")
        text("This is an upgrade over the installed version.")
        // minSdk 31 is shown as Android 12 (API 31).
        text("Android 12 (API 31)")
        text("03:90:58:C6:F2:C0:CB:49:2C:53:3B:0A:4D:14:EF:77:CC:0F:78:AB:CC:CE:D5:28:7D:84:A1:A2:01:1C:FB:81")
        text(com.dalrono.sideload.parse.SizeFormat.bytes(file.length()))
        // apkBytes(files = 5) writes five entries, so the single split counts five.
        assertEquals(5, bundle().splits.single().entryCount)
        // The window is drawn into a bitmap. Every pixel within the Back icon's bounds is
        // measured, and the brightest must be above half luminance.
        val screen = activity.window.decorView.let { v -> Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888).also { v.draw(Canvas(it)) } }
        val arrow = app.onNodeWithContentDescription("Back").fetchSemanticsNode().boundsInWindow
        val brightest = (arrow.left.toInt() until arrow.right.toInt()).maxOf { x -> (arrow.top.toInt() until arrow.bottom.toInt()).maxOf { y -> Color.luminance(screen.getPixel(x, y)) } }
        assertTrue("the back arrow is light on the dark background", brightest > 0.5f)
    }

    @Test fun bundlesOpenWithMetadataAndDeviceSplits() {
        // The device reports only arm64-v8a and then armeabi-v7a, so the x86_64 split is left out.
        ShadowBuild.setSupportedAbis(arrayOf("arm64-v8a", "armeabi-v7a"))
        val apks = writeFile(activity, "app.apks", zipBytes("toc.pb" to ByteArray(4),
            "splits/base-master.apk" to apkBytes(), "splits/base-arm64_v8a.apk" to apkBytes(), "splits/base-x86_64.apk" to apkBytes(),
            "splits/base-mdpi.apk" to apkBytes(), "splits/base-xxhdpi.apk" to apkBytes(), "splits/base-en.apk" to apkBytes(),
            "splits/base-de.apk" to apkBytes(), "standalones/standalone-arm64_v8a.apk" to apkBytes()))
        assertEquals(Page.PREVIEW, open(apks).page)
        text("APKS bundle")
        // mdpi wins over xxhdpi and en over de under Robolectric's default mdpi, English
        // configuration. The standalone is dropped because a base is present.
        assertEquals(listOf("base-master.apk", "base-arm64_v8a.apk", "base-mdpi.apk", "base-en.apk"), selected())
        app.onNodeWithContentDescription("Back").performClick()

        val apkm = writeFile(activity, "notes.apkm", zipBytes("info.json" to
            """{"pname":"com.example.notes","app_name":"Notes","release_version":"3.1","versioncode":"31","min_api":"28"}""".toByteArray(),
            "icon.png" to pngBytes(), "base.apk" to apkBytes(), "split_config.armeabi_v7a.apk" to apkBytes(), "split_config.hdpi.apk" to apkBytes()))
        assertEquals(Page.PREVIEW, open(apkm).page)
        text("Notes")
        text("APKM bundle")
        text("New: 3.1 (31)")
        text("Android 9 (API 28)")
        app.onNodeWithContentDescription("Notes").assertIsDisplayed() // the icon
        // armeabi-v7a is chosen because the bundle has no arm64 split, and hdpi is chosen as its
        // only density.
        assertEquals(listOf("base.apk", "split_config.armeabi_v7a.apk", "split_config.hdpi.apk"), selected())
        app.onNodeWithContentDescription("Back").performClick()

        val xapk = writeFile(activity, "game.xapk", zipBytes("manifest.json" to
            """{"package_name":"com.example.game","name":"Game","version_name":"1.2","version_code":12}""".toByteArray(),
            "icon.png" to pngBytes(), "com.example.game.apk" to apkBytes(), "config.arm64_v8a.apk" to apkBytes(),
            "config.fr.apk" to apkBytes(), "Android/obb/com.example.game/main.12.com.example.game.obb" to ByteArray(64)))
        assertEquals(Page.PREVIEW, open(xapk).page)
        text("XAPK bundle")
        text("com.example.game")
        text("This package includes 1 OBB expansion file(s).", substring = true)
        // config.fr.apk is left out on the English device, and the OBB is listed separately rather
        // than as a split.
        assertEquals(listOf("com.example.game.apk", "config.arm64_v8a.apk"), selected())
        assertEquals("Android/obb/com.example.game/main.12.com.example.game.obb", bundle().obbs.single().installRelPath)
        app.onNodeWithContentDescription("Back").performClick()

        val zip = writeFile(activity, "splits.zip", zipBytes("app.apk" to apkBytes(), "config.xxxhdpi.apk" to apkBytes()))
        assertEquals(Page.PREVIEW, open(zip).page)
        text("Split ZIP")
        // A .zip of two APKs opens as a split ZIP, and both APKs are selected.
        assertEquals(listOf("app.apk", "config.xxxhdpi.apk"), selected())
    }

    @Test fun badFilesAreRefused() {
        // Each refusal leaves the user on home with an error, which is one of the two things open
        // waits for.
        open(writeFile(activity, "notes.apk", "just text".toByteArray()))
        text("This is not a ZIP or APK file, so EzApk cannot open it.")
        open(writeFile(activity, "photos.zip", zipBytes("a.jpg" to ByteArray(3))))
        text("No APK files were found inside this archive.")
        // 64 bytes that are not a ZIP, named .apkm, open the ENCRYPTED page, which shows the file
        // name.
        assertEquals(Page.ENCRYPTED, open(writeFile(activity, "old.apkm", ByteArray(64) { it.toByte() })).page)
        text("old.apkm")
        app.onNodeWithText("Open another file").performClick()
        // Open another file starts the system document picker again.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, shadowOf(activity).nextStartedActivityForResult.intent.action)
        app.onNodeWithText("‹").performClick()
        text("Browse files for APK / ZIP / XAPK")
    }

    /**
     * The base has three entries and is padded by 3000 bytes, and the en split has four. Their
     * sizes and counts therefore differ on screen.
     */
    private fun openSplits(): File {
        val file = writeFile(activity, "app.apks", zipBytes("toc.pb" to ByteArray(4),
            "splits/base-master.apk" to apkBytes(files = 3, padding = 3000), "splits/base-en.apk" to apkBytes(files = 4)))
        assertEquals(Page.PREVIEW, open(file).page)
        return file
    }

    @Test fun narrowScreenChoosesSplitsWithCheckboxes() {
        allowInstalls(true)
        openSplits()
        val both = bundle().selectedSize
        // The label sums the sizes of the selected splits.
        text("Selected splits: ${com.dalrono.sideload.parse.SizeFormat.bytes(both)}")
        val checkboxes = app.onAllNodes(isToggleable())
        // The second checkbox belongs to the en split, so unticking it leaves only the base.
        checkboxes[1].performScrollTo().assertIsOn().performClick().assertIsOff()
        assertEquals(listOf("base-master.apk"), selected())
        checkboxes[0].performScrollTo().performClick()
        text("Selected splits: 0 B")
        // Permission was granted at the start, so the refusal here comes from the empty selection.
        // It shows a toast and stays on the preview page.
        app.onNodeWithText("Install").performClick()
        assertEquals("Select at least one APK to install.", ShadowToast.getTextOfLatestToast())
        assertEquals(Page.PREVIEW, vm.ui.value.page)
    }

    /**
     * A 900dp-wide window lists the splits as rows with eye buttons instead of checkboxes.
     */
    @Config(qualifiers = "w900dp-h600dp")
    @Test fun wideScreenListsSplitsWithEyeButtons() {
        openSplits()
        text("base-master.apk")
        text("${com.dalrono.sideload.parse.SizeFormat.bytes(bundle().splits[0].sizeBytes)} · 3 entries")
        // Each row reads size and entry count, with the language first for a language split.
        text("en · ${com.dalrono.sideload.parse.SizeFormat.bytes(bundle().splits[1].sizeBytes)} · 4 entries")
        app.onAllNodesWithContentDescription("Include or leave out this split")[1].performClick()
        assertEquals(listOf("base-master.apk"), selected())
        // A split that has been left out is marked needsWarn.
        assertTrue(bundle().splits[1].needsWarn)
        app.onNodeWithContentDescription("Back").performClick()

        allowInstalls(true)
        open(writeFile(activity, "demo.apk", apkBytes()))
        // A single APK has a toggle too. Leaving it out empties the selection, and Install
        // refuses.
        app.onNodeWithContentDescription("Include or leave out this split").performClick()
        assertEquals(emptyList<String>(), selected())
        app.onNodeWithText("Install").performClick()
        assertEquals("Select at least one APK to install.", ShadowToast.getTextOfLatestToast())
    }
}

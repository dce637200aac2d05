/*
 * Checks BundleParser on small ZIPs built in memory. Each test writes bytes into a temporary
 * folder, parses them with the sample DeviceProfile and inspects the ParseResult. The helpers
 * nest: bundle builds a ZIP whose entries default to the minimal APK from apk, which is itself a
 * ZIP, then casts the result to Ok. The tests cover format detection, refusal messages, how
 * metadata files are merged, dropping standalone APKs, and where OBB files are placed.
 */
package com.dalrono.sideload.parse

import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class BundleParserTest {
    /**
     * JUnit gives each test a fresh folder and deletes it afterwards.
     */
    @get:Rule val dir = TemporaryFolder()

    /**
     * Writes one entry per name, in the given order. The content function picks each entry's bytes
     * by its name and by default gives every entry a minimal APK.
     */
    private fun zip(vararg names: String, content: (String) -> ByteArray = { apk() }): ByteArray {
        val out = ByteArrayOutputStream()
        // use closes the ZipOutputStream, which writes the central directory. Reading out before
        // that closes would give bytes that do not open as an archive.
        ZipOutputStream(out).use { zip -> names.forEach { zip.putNextEntry(ZipEntry(it)); zip.write(content(it)); zip.closeEntry() } }
        return out.toByteArray()
    }

    /**
     * The smallest APK the parser accepts here: a ZIP holding AndroidManifest.xml and classes.dex,
     * each four zero bytes.
     */
    private fun apk() = zip("AndroidManifest.xml", "classes.dex") { ByteArray(4) }

    /**
     * The file takes the given name, so the parser sees that extension. Writing the same name
     * twice in one test overwrites the earlier file.
     */
    private fun parse(name: String, bytes: ByteArray): ParseResult =
        BundleParser.parse(File(dir.root, name).apply { writeBytes(bytes) }, name, DeviceProfile.sample())

    /**
     * The cast means a Failed or EncryptedApkm result ends the test with a ClassCastException.
     */
    private fun bundle(name: String, vararg names: String) = (parse(name, zip(*names)) as ParseResult.Ok).bundle

    @Test fun decidesTheFormat() {
        // The same entries give different kinds depending on marker files and the extension.
        // manifest.json or .xapk means XAPK, info.json or .apkm means APKM, and toc.pb means
        // bundletool .apks. An .apks without toc.pb is SAI, with or without its meta file.
        assertEquals(BundleKind.XAPK, bundle("a.zip", "manifest.json", "base.apk").kind)
        assertEquals(BundleKind.XAPK, bundle("a.xapk", "base.apk").kind)
        assertEquals(BundleKind.APKM, bundle("a.zip", "info.json", "base.apk").kind)
        assertEquals(BundleKind.APKM, bundle("a.apkm", "base.apk").kind)
        assertEquals(BundleKind.APKS_BUNDLETOOL, bundle("a.zip", "toc.pb", "splits/base-master.apk").kind)
        assertEquals(BundleKind.APKS_SAI, bundle("a.apks", "meta.sai_v2.json", "base.apk").kind)
        assertEquals(BundleKind.APKS_SAI, bundle("a.apks", "base.apk").kind)
        // With no marker file and a .zip name, several APKs make ZIP_SPLITS.
        assertEquals(BundleKind.ZIP_SPLITS, bundle("a.zip", "base.apk", "split_config.en.apk").kind)
        // An APK under another name is still one APK: a manifest and no APKs inside.
        val apk = bundle("app.zip", "AndroidManifest.xml", "classes.dex", "res/a.png")
        assertEquals(BundleKind.APK, apk.kind)
        // The whole file becomes the single split, and its entryCount counts the ZIP's three
        // entries.
        assertEquals(3, apk.splits.single().entryCount)
    }

    @Test fun refusesWhatItCannotOpen() {
        val notZip = "plain text".toByteArray()
        // Text bytes under .apk fail with this message. The same bytes under .apkm come back as
        // EncryptedApkm, carrying the name and the file size, 10 bytes.
        assertEquals("This is not a ZIP or APK file, so EzApk cannot open it.", (parse("a.apk", notZip) as ParseResult.Failed).message)
        assertEquals(ParseResult.EncryptedApkm("a.apkm", notZip.size.toLong()), parse("a.apkm", notZip))
        // A ZIP header that does not open: an .apkm is taken as encrypted, anything else fails with the reason.
        val broken = byteArrayOf(0x50, 0x4B, 0x03, 0x04, 1, 2, 3, 4)
        assertTrue(parse("b.apkm", broken) is ParseResult.EncryptedApkm)
        assertTrue((parse("b.xapk", broken) as ParseResult.Failed).message.startsWith("Could not read the archive"))
        // An archive holding only metadata and an OBB has no APK, so it fails.
        assertEquals("No APK files were found inside this archive.", (parse("c.xapk", zip("manifest.json", "a.obb")) as ParseResult.Failed).message)
        // The file is never written, and the name argument is left at its default.
        assertEquals("The file is missing or unreadable.", (BundleParser.parse(File(dir.root, "gone.apk"), profile = DeviceProfile.sample()) as ParseResult.Failed).message)
    }

    @Test fun readsMetadataInfoJsonFirst() {
        val bytes = zip("info.json", "manifest.json", "icon.png", "base.apk") {
            when (it) {
                "info.json" -> """{"pname":"com.a","app_name":"A","versioncode":7}""".toByteArray()
                "manifest.json" -> """{"package_name":"com.b","name":"B","version_name":"2.0","min_sdk_version":21}""".toByteArray()
                "icon.png" -> byteArrayOf(9)
                else -> apk()
            }
        }
        val b = (parse("a.apkm", bytes) as ParseResult.Ok).bundle
        // Values are merged field by field, and info.json wins where both files have a value.
        // Package com.a, name A and code 7 come from info.json, although manifest.json names com.b
        // and B. Version 2.0 and minSdk 21 come from manifest.json because info.json lacks those
        // fields.
        assertEquals(listOf("com.a", "A", "2.0", 7L, 21), listOf(b.packageName, b.appName, b.versionName, b.versionCode, b.minSdk))
        assertEquals(listOf<Byte>(9), b.iconBytes!!.toList())
        val broken = (parse("b.apkm", zip("info.json", "base.apk") { if (it == "info.json") "{".toByteArray() else apk() }) as ParseResult.Ok).bundle
        // A truncated info.json does not fail the parse. It adds exactly one warning, and the
        // bundle still opens.
        assertEquals(listOf("Could not read info.json metadata."), broken.warnings)
    }

    @Test fun dropsStandalonesBesideSplits() {
        // app-universal.apk is dropped when base.apk is present, which leaves one split.
        assertEquals(listOf("base.apk"), bundle("a.zip", "base.apk", "app-universal.apk").splits.map { it.zipPath })
        // With only standalone APKs, neither is dropped.
        assertEquals(2, bundle("a.zip", "standalone-a.apk", "standalone-b.apk").splits.size)
    }

    @Test fun placesObbsUnderTheirPackageOnly() {
        // The OBB entries sit under the package folder, under a data/ prefix, on a path that
        // climbs out with .., and at the root.
        val bytes = zip("manifest.json", "base.apk", "Android/obb/com.a/main.obb", "data/Android/obb/com.a/patch.obb",
            "Android/obb/../../evil.obb", "loose.obb") { if (it == "manifest.json") """{"package_name":"com.a"}""".toByteArray() else apk() }
        val b = (parse("a.xapk", bytes) as ParseResult.Ok).bundle
        // In all four cases only the file name survives. It is placed under Android/obb/ and the
        // package from manifest.json.
        assertEquals(
            listOf("Android/obb/com.a/main.obb", "Android/obb/com.a/patch.obb", "Android/obb/com.a/evil.obb", "Android/obb/com.a/loose.obb"),
            b.obbs.map { it.installRelPath },
        )
        // One warning covers all the OBBs, and its text counts them as 4.
        assertTrue(b.warnings.single().startsWith("This package includes 4 OBB expansion file(s)."))
        val unnamed = (parse("b.xapk", zip("base.apk", "x.obb")) as ParseResult.Ok).bundle
        // With no manifest.json to name the package, the folder is the literal word package.
        assertEquals("Android/obb/package/x.obb", unnamed.obbs.single().installRelPath)
    }
}

/*
 * Turns a package file into a parse result by checking its first bytes, opening it as a ZIP and
 * then reading the archive's entries. parse handles the cases where the file is missing, is an
 * encrypted .apkm or is not a ZIP, then hands an open ZipFile to parseZip. parseZip chooses a
 * bundle kind from the extension and marker files and reads metadata from info.json and then
 * manifest.json. It also classifies each nested APK, lets SplitSelector choose splits for the
 * DeviceProfile, and maps OBB entries to relative install paths. The ZipFile stays open for all of
 * parseZip, because nested entries are read while it runs.
 */
package com.dalrono.sideload.parse

import java.io.File
import java.util.Collections
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream
import org.json.JSONObject

/**
 * Opens package files into a [ParsedBundle].
 *
 * Handles:
 * - Single `.apk`
 * - Multi-APK `.zip`
 * - `.xapk` (bundle ZIP with APKs and optional OBB)
 * - `.apkm` and `.apks` bundles
 *
 * Encrypted `.apkm` files are reported as [ParseResult.EncryptedApkm].
 */
object BundleParser {

    fun parse(file: File, displayName: String = file.name, profile: DeviceProfile): ParseResult {
        // A blank display name falls back to the file name, so every result carries a name.
        val safeName = displayName.ifBlank { file.name }

        if (!file.exists() || !file.isFile) {
            return ParseResult.Failed(safeName, "The file is missing or unreadable.")
        }

        val sizeBytes = file.length()
        // Reads up to 8 bytes and trims a short read, so detection sees only real bytes; an empty
        // file gives an empty array.
        val head = ByteArray(8)
        val headRead = file.inputStream().use { input ->
            val read = input.read(head)
            if (read <= 0) ByteArray(0) else head.copyOf(read)
        }

        // An .apkm whose header is not a ZIP is reported as encrypted instead of failed, which is
        // why this check runs before the general ZIP check below.
        if (FormatDetect.isLikelyEncryptedApkm(safeName, headRead) ||
            (FormatDetect.extensionOf(safeName) == "apkm" && !FormatDetect.looksLikeZip(headRead))
        ) {
            return ParseResult.EncryptedApkm(safeName, sizeBytes)
        }

        if (!FormatDetect.looksLikeZip(headRead)) {
            return ParseResult.Failed(safeName, "This is not a ZIP or APK file, so EzApk cannot open it.")
        }

        // The return inside use closes the archive only after parseZip finishes; any exception
        // becomes EncryptedApkm for .apkm names and Failed otherwise.
        try {
            ZipFile(file).use { zip ->
                return parseZip(zip, safeName, sizeBytes, profile)
            }
        } catch (e: Exception) {
            return if (FormatDetect.extensionOf(safeName) == "apkm") {
                ParseResult.EncryptedApkm(safeName, sizeBytes)
            } else {
                ParseResult.Failed(safeName, "Could not read the archive: ${e.message ?: e.javaClass.simpleName}")
            }
        }
    }

    internal fun parseZip(zip: ZipFile, name: String, size: Long, profile: DeviceProfile): ParseResult {
        // Directories are dropped and names are compared after backslashes become slashes; only a
        // root-level AndroidManifest.xml counts as a manifest.
        val entries = Collections.list(zip.entries()).filter { !it.isDirectory }
        val names = entries.map { it.name.replace('\\', '/') }
        val apkEntries = entries.filter { it.name.replace('\\', '/').lowercase(Locale.ROOT).endsWith(".apk") }
        val hasManifest = names.any { it == "AndroidManifest.xml" }
        val ext = FormatDetect.extensionOf(name)

        // A plain APK, or an archive that is itself an APK without nested APKs.
        if (ext == "apk" || (hasManifest && apkEntries.isEmpty())) {
            // One BASE split with an empty zipPath stands for the whole file and is preselected;
            // its entryCount is the outer archive's entry count.
            return ParseResult.Ok(
                ParsedBundle(
                    kind = BundleKind.APK,
                    displayName = name,
                    sizeBytes = size,
                    splits = listOf(
                        SplitEntry(
                            zipPath = "",
                            displayName = name,
                            kind = SplitKind.BASE,
                            sizeBytes = size,
                            selected = true,
                            entryCount = entries.size,
                        ),
                    ),
                ),
            )
        }

        // Matches info.json at the root or exactly one folder deep, so "app/info.json" counts and
        // "a/b/info.json" does not; the metadata read below looks only at a root info.json.
        val hasInfoJson =
            names.any { it == "info.json" || (it.endsWith("/info.json") && it.count { c -> c == '/' } == 1) }
        val hasManifestJson = names.any { it == "manifest.json" }
        val hasToc = names.any { it == "toc.pb" }
        // SAI meta files are matched by file name at any depth.
        val hasSaiMeta = names.any { n ->
            setOf("meta.sai_v1.json", "meta.sai_v2.json").contains(n.substringAfterLast('/'))
        }

        // The first matching branch wins, so a .xapk extension or a root manifest.json outranks
        // info.json; for example, a .zip holding both manifest.json and info.json becomes XAPK.
        val bundleKind = when {
            ext == "xapk" || hasManifestJson -> BundleKind.XAPK
            ext == "apkm" || hasInfoJson -> BundleKind.APKM
            hasToc -> BundleKind.APKS_BUNDLETOOL
            ext == "apks" && hasSaiMeta -> BundleKind.APKS_SAI
            ext == "apks" -> if (hasToc) BundleKind.APKS_BUNDLETOOL else BundleKind.APKS_SAI
            apkEntries.isEmpty() -> return ParseResult.Failed(name, "No APK files were found inside this archive.")
            else -> BundleKind.ZIP_SPLITS
        }

        if (apkEntries.isEmpty()) {
            return ParseResult.Failed(name, "No APK files were found inside this archive.")
        }

        // Warnings gathered here end up in the returned bundle.
        val warnings = ArrayList<String>()
        var packageName: String? = null
        var appName: String? = null
        var versionName: String? = null
        var versionCode: Long? = null
        var minSdk: Int? = null
        var iconJpgOrPng: ByteArray? = null

        // info.json metadata
        val infoEntry = entries.firstOrNull { it.name.replace('\\', '/') == "info.json" }
        if (infoEntry != null) {
            // A read or JSON error adds one warning and keeps any fields set before the error.
            runCatching {
                val json = JSONObject(zip.getInputStream(infoEntry).bufferedReader(Charsets.UTF_8).use { it.readText() })
                // optString returns an empty string for a missing key, so ifBlank falls back to
                // the second key and takeIf turns a blank result into null.
                packageName = json.optString("pname").ifBlank { json.optString("package_name") }.takeIf { it.isNotBlank() }
                appName = json.optString("app_name").ifBlank { json.optString("name") }.takeIf { it.isNotBlank() }
                versionName = json.optString("release_version").ifBlank { json.optString("version_name") }.takeIf { it.isNotBlank() }
                // Tries "versioncode" as a parsed string, then as a number with -1 as a marker so
                // that negative values are dropped, and finally "version_code" as a string.
                versionCode = json.optString("versioncode").toLongOrNull() ?: json.optLong("versioncode", -1L).takeIf { it >= 0 }
                    ?: json.optString("version_code").toLongOrNull()
                minSdk = json.optString("min_api").toIntOrNull() ?: json.optInt("min_api", -1).takeIf { it >= 0 }
                    ?: json.optString("min_sdk_version").toIntOrNull()
            }.onFailure { warnings.add("Could not read info.json metadata.") }
        }

        // manifest.json metadata, only filling fields still missing
        val manifestEntry = entries.firstOrNull { it.name.replace('\\', '/') == "manifest.json" }
        if (manifestEntry != null) {
            runCatching {
                val json = JSONObject(zip.getInputStream(manifestEntry).bufferedReader(Charsets.UTF_8).use { it.readText() })
                // Only null or blank fields are filled, so values from info.json take priority
                // over manifest.json.
                if (packageName.isNullOrBlank()) packageName = json.optString("package_name").takeIf { it.isNotBlank() }
                if (appName.isNullOrBlank()) appName = json.optString("name").takeIf { it.isNotBlank() }
                if (versionName.isNullOrBlank()) versionName = json.optString("version_name").takeIf { it.isNotBlank() }
                if (versionCode == null) {
                    versionCode = json.optString("version_code").toLongOrNull() ?: json.optLong("version_code", -1L).takeIf { it >= 0 }
                }
                if (minSdk == null) {
                    minSdk = json.optString("min_sdk_version").toIntOrNull() ?: json.optInt("min_sdk_version", -1).takeIf { it >= 0 }
                }
            }.onFailure { warnings.add("Could not read manifest.json metadata.") }
        }

        // icon.png / icon.jpg
        entries.firstOrNull { it.name.replace('\\', '/').lowercase(Locale.ROOT).let { n -> n == "icon.png" || n == "icon.jpg" } }?.let { icon ->
            iconJpgOrPng = runCatching { zip.getInputStream(icon).readBytes() }.getOrNull()
        }

        // Each nested APK becomes an unselected SplitEntry whose configValue prefers abi, then
        // density, then language; countEntries reads every nested APK once.
        val splitCandidates = apkEntries.map { entry ->
            val path = entry.name.replace('\\', '/')
            val (splitKind, density, abi, language) = SplitSelector.classify(path)
            SplitEntry(
                zipPath = path,
                displayName = path.substringAfterLast('/'),
                kind = splitKind,
                configValue = abi ?: density ?: language,
                sizeBytes = entry.size,
                selected = false,
                entryCount = countEntries(zip, entry),
            )
        }

        // Drop standalone APKs when the archive also holds a base APK or APKs under splits/.
        val splitApkCandidates = if (splitCandidates.any {
                // The "splits/" test matches anywhere in the path; for example, base.apk plus
                // other.apk classed STANDALONE keeps only base.apk.
                it.kind == SplitKind.BASE || (it.kind != SplitKind.STANDALONE && it.zipPath.contains("splits/"))
            } &&
            splitCandidates.any { it.kind == SplitKind.STANDALONE }
        ) {
            splitCandidates.filter { it.kind != SplitKind.STANDALONE }
        } else {
            splitCandidates
        }

        // SplitSelector decides which candidates are selected for this profile, and its list
        // becomes the bundle's splits.
        val selectedSplits = SplitSelector.apply(splitApkCandidates, profile)

        // OBB files are mapped to their target path under Android/obb/.
        val obbEntries = entries.filter { it.name.replace('\\', '/').lowercase(Locale.ROOT).endsWith(".obb") }
        // The package name is used as the OBB folder only when it is a single plain segment;
        // otherwise the folder is "package".
        val obbPackage = packageName?.takeIf { isPlainSegment(it) } ?: "package"
        val obbFiles = obbEntries.map { entry ->
            val path = entry.name.replace('\\', '/')
            val defaultTarget = "Android/obb/$obbPackage/${path.substringAfterLast('/')}"
            // Keeps the path from the first "Android/obb/" onward, so
            // "data/Android/obb/com.x/main.obb" becomes "Android/obb/com.x/main.obb"; a suffix
            // with dot or empty segments falls back to the default target.
            val target = if (path.contains("Android/obb/")) {
                path.substring(path.indexOf("Android/obb/")).takeIf { isContainedRelative(it) } ?: defaultTarget
            } else {
                defaultTarget
            }
            ObbEntry(zipPath = path, installRelPath = target, size = entry.size)
        }

        // The warning states how many OBB files there are, so the user knows the copy happens
        // after install.
        if (obbFiles.isNotEmpty()) {
            warnings.add(
                "This package includes ${obbFiles.size} OBB expansion file(s). " +
                    "EzApk will try to copy them after a successful install. On Android 11+ that often needs a manual copy to the Android/obb folder.",
            )
        }

        // A successful result is returned even when warnings were collected.
        return ParseResult.Ok(
            ParsedBundle(
                kind = bundleKind,
                displayName = name,
                sizeBytes = size,
                packageName = packageName,
                appName = appName,
                versionName = versionName,
                versionCode = versionCode,
                minSdk = minSdk,
                iconBytes = iconJpgOrPng,
                splits = selectedSplits,
                obbs = obbFiles,
                warnings = warnings,
            ),
        )
    }

    /** Files inside a nested APK; 0 when it can't be read. */
    private fun countEntries(zip: ZipFile, entry: ZipEntry): Int = runCatching {
        // Streams the nested APK without extracting it; generateSequence stops when nextEntry
        // returns null, and only non-directory entries are counted.
        ZipInputStream(zip.getInputStream(entry)).use { apk -> generateSequence { apk.nextEntry }.count { !it.isDirectory } }
    }.getOrDefault(0)

    /**
     * Rejects blank names, "." and "..", and any name containing a slash or backslash.
     */
    private fun isPlainSegment(segment: String): Boolean =
        segment.isNotBlank() && segment != "." && segment != ".." && !segment.contains('/') && !segment.contains('\\')

    /**
     * Splitting on '/' turns leading, trailing or doubled slashes into empty segments that fail
     * the check, so "Android/obb//x.obb" is rejected.
     */
    private fun isContainedRelative(path: String): Boolean =
        path.split('/').all { isPlainSegment(it) }
}

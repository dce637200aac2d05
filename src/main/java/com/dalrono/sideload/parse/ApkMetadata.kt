package com.dalrono.sideload.parse

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import java.io.File
import java.security.MessageDigest
import java.util.zip.ZipFile

/**
 * Package metadata read through the platform PackageManager: archive info of a picked
 * bundle and the state of an already-installed package.
 */
object ApkMetadata {

    /**
     * The device's own profile: supported ABIs, screen density and the configured locales,
     * each locale followed by its bare language when that is not listed yet.
     */
    fun deviceProfile(context: Context): DeviceProfile {
        val config = context.resources.configuration
        val languages = mutableListOf<String>()
        for (i in 0 until config.locales.size()) {
            val locale = config.locales[i]
            languages.add(locale.toLanguageTag())
            // For example, "en-US" adds "en-US" then "en", and a later "en-GB" adds only "en-GB".
            if (locale.language.isNotBlank() && !languages.contains(locale.language)) {
                languages.add(locale.language)
            }
        }
        // An empty locale list still yields one language.
        if (languages.isEmpty()) languages.add("en")
        return DeviceProfile(
            abis = Build.SUPPORTED_ABIS.toList(),
            densityDpi = context.resources.displayMetrics.densityDpi,
            languages = languages,
        )
    }

    /**
     * Fills in the package metadata of [bundle] from its base APK and compares it with the
     * installed package, if any. Returns [bundle] unchanged when the archive can't be read.
     */
    fun enrich(
        context: Context,
        cacheDir: File,
        sourceFile: File,
        bundle: ParsedBundle,
    ): ParsedBundle {
        cacheDir.mkdirs()
        // APKs are inspected in place; split bundles have their base APK extracted first.
        val apk = extractBase(cacheDir, sourceFile, bundle) ?: sourceFile
        val pm = context.packageManager
        val flags = metadataFlags()
        // A thrown error or a null result both leave the bundle unchanged.
        val pkg = runCatching { pm.getPackageArchiveInfo(apk.absolutePath, flags) }.getOrNull()
            ?: return bundle

        // Archive info carries no source paths, and the label lookup below reads the app's
        // resources through them, so both point at the inspected file.
        pkg.applicationInfo?.apply {
            sourceDir = apk.absolutePath
            publicSourceDir = apk.absolutePath
        }

        val packageName = pkg.packageName ?: bundle.packageName
        val appName = pkg.applicationInfo
            ?.let { runCatching { pm.getApplicationLabel(it).toString() }.getOrNull() }
            ?: bundle.appName
        val versionName = pkg.versionName ?: bundle.versionName
        val versionCode = packageVersionCode(pkg) ?: bundle.versionCode
        // A minSdk of 0 or less counts as unknown and keeps the bundle's value.
        val minSdk = pkg.applicationInfo?.minSdkVersion?.takeIf { it > 0 } ?: bundle.minSdk
        val certSha256 = signingSha256(pkg) ?: bundle.certSha256
        // Without a package name no lookup happens, so the comparison can only be NEW or UNKNOWN.
        val installed = packageName?.let { lookupInstalled(pm, it) }
        val compare = Compare.of(versionCode, certSha256, installed)

        return bundle.copy(
            packageName = packageName,
            appName = appName,
            versionName = versionName,
            versionCode = versionCode,
            minSdk = minSdk,
            certSha256 = certSha256,
            installed = installed,
            compare = compare,
        )
    }

    private fun extractBase(cacheDir: File, sourceFile: File, bundle: ParsedBundle): File? {
        if (bundle.kind == BundleKind.APK) return sourceFile
        // Preference order: the base split, then a standalone split, then any split that has a
        // path.
        val baseZipPath = bundle.splits.firstOrNull { it.kind == SplitKind.BASE && it.zipPath.isNotBlank() }?.zipPath
            ?: bundle.splits.firstOrNull { it.kind == SplitKind.STANDALONE && it.zipPath.isNotBlank() }?.zipPath
            ?: bundle.splits.firstOrNull { it.zipPath.isNotBlank() }?.zipPath
            ?: return null
        // Every call writes to this same file name, replacing the previous extraction.
        val out = File(cacheDir, "base-inspect.apk")
        return try {
            ZipFile(sourceFile).use { zip ->
                val entry = zip.getEntry(baseZipPath) ?: return null
                zip.getInputStream(entry).use { input ->
                    out.outputStream().use { output -> input.copyTo(output) }
                }
            }
            out
        } catch (e: Exception) {
            null
        }
    }

    /** Lookup of an already-installed package, or null when absent or not visible. */
    fun lookupInstalled(pm: PackageManager, packageName: String): InstalledInfo? {
        val flags = metadataFlags()
        val info = try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                pm.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(flags.toLong()))
            } else {
                @Suppress("DEPRECATION") pm.getPackageInfo(packageName, flags)
            }
        } catch (e: Exception) {
            return null // not installed, or hidden from this app
        }
        return InstalledInfo(
            versionName = info.versionName,
            versionCode = packageVersionCode(info) ?: return null,
            certSha256 = signingSha256(info),
            visible = true,
        )
    }

    @Suppress("DEPRECATION")
    private fun metadataFlags(): Int =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // These flags fill in `signingInfo` on P and later, and `signatures` before that,
            // which matches what `signingSha256` reads.
            PackageManager.GET_SIGNING_CERTIFICATES
        } else {
            PackageManager.GET_SIGNATURES
        }

    @Suppress("DEPRECATION")
    private fun packageVersionCode(info: PackageInfo): Long? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            info.longVersionCode
        } else {
            info.versionCode.toLong()
        }

    /**
     * SHA-256 of the first signing cert as uppercase colon-hex, or null when the package
     * carries no signing information.
     */
    @Suppress("DEPRECATION")
    fun signingSha256(info: PackageInfo): String? {
        val sigs: Array<Signature>? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val si = info.signingInfo ?: return null
            if (si.hasMultipleSigners()) si.apkContentsSigners else si.signingCertificateHistory
        } else {
            info.signatures
        }
        // Only the first certificate is hashed; any further entries are ignored.
        val sig = sigs?.firstOrNull() ?: return null
        val digest = MessageDigest.getInstance("SHA-256").digest(sig.toByteArray())
        return CertFormat.sha256Colon(digest)
    }

    /** "Android 12 (API 31)" for a known minSdk, else plain API number, else "Unknown". */
    fun minSdkLabel(minSdk: Int?): String {
        if (minSdk == null) return "Unknown"
        // Only 26 to 36 have names. For example, 31 gives "Android 12 (API 31)" and 24 gives "API
        // 24 (API 24)".
        val name = when (minSdk) {
            26 -> "Android 8.0"
            27 -> "Android 8.1"
            28 -> "Android 9"
            29 -> "Android 10"
            30 -> "Android 11"
            31 -> "Android 12"
            32 -> "Android 12L"
            33 -> "Android 13"
            34 -> "Android 14"
            35 -> "Android 15"
            36 -> "Android 16"
            else -> "API $minSdk"
        }
        return "$name (API $minSdk)"
    }
}

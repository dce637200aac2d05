package com.dalrono.sideload.parse

import android.util.DisplayMetrics
import java.util.Locale
import kotlin.math.abs

/**
 * Names the kind of each APK in a bundle from its path, and picks the splits this device needs.
 *
 * Names met: bundletool `.apks` (splits/base-master.apk, splits/base-arm64_v8a.apk, splits/feature-xxhdpi.apk,
 * standalones/standalone-*.apk, universal.apk or app-universal.apk); `.apkm` and SAI `.apks` (base.apk, split_config.en.apk,
 * split_feature.apk, split_feature.config.xxhdpi.apk); `.xapk` (<package>.apk, config.arm64_v8a.apk).
 */
object SplitSelector {

    /** One split's kind and its configuration value, at most one of density, abi and language. */
    data class SplitConfig(val kind: SplitKind, val density: String?, val abi: String?, val language: String?)

    /** File names use underscores where ABIs have dashes. */
    private val abiNames = mapOf(
        "armeabi" to "armeabi", "armeabi_v7a" to "armeabi-v7a", "arm64_v8a" to "arm64-v8a",
        "x86" to "x86", "x86_64" to "x86_64", "mips" to "mips", "mips64" to "mips64",
    )
    private val densityDpi = mapOf(
        "ldpi" to DisplayMetrics.DENSITY_LOW, "mdpi" to DisplayMetrics.DENSITY_MEDIUM, "tvdpi" to DisplayMetrics.DENSITY_TV,
        "hdpi" to DisplayMetrics.DENSITY_HIGH, "xhdpi" to DisplayMetrics.DENSITY_XHIGH, "xxhdpi" to DisplayMetrics.DENSITY_XXHIGH,
        "xxxhdpi" to DisplayMetrics.DENSITY_XXXHIGH,
    )
    private val languageName = Regex("[a-z]{2,3}([_-]r?[a-z]{2})?")

    fun classify(path: String): SplitConfig {
        val lower = path.lowercase(Locale.ROOT)
        val file = lower.substringAfterLast('/').removeSuffix(".apk")
        if (lower.startsWith("standalones/") || file.startsWith("standalone") || file.endsWith("universal")) {
            return SplitConfig(SplitKind.STANDALONE, null, null, null)
        }
        val (module, config) = when {
            file.startsWith("split_config.") -> "base" to file.removePrefix("split_config.")
            file.startsWith("config.") -> "base" to file.removePrefix("config.")
            file.startsWith("split_") && ".config." in file ->
                file.removePrefix("split_").substringBefore(".config.") to file.substringAfter(".config.")
            file.startsWith("split_") -> file.removePrefix("split_") to "master"
            lower.contains("splits/") && '-' in file -> file.substringBefore('-') to file.substringAfter('-')
            // base.apk, an .xapk's <package>.apk, or any other plain APK
            else -> "base" to "master"
        }
        val base = module == "base"
        if (config == "master") return SplitConfig(if (base) SplitKind.BASE else SplitKind.FEATURE, null, null, null)
        val abi = abiNames[config]
        val density = config.takeIf { it in densityDpi }
        val language = config.takeIf { abi == null && density == null && languageName.matches(it) }
        val kind = when {
            abi == null && density == null && language == null -> SplitKind.OTHER
            !base -> SplitKind.FEATURE_CONFIG
            abi != null -> SplitKind.ABI
            density != null -> SplitKind.DENSITY
            else -> SplitKind.LANGUAGE
        }
        return SplitConfig(kind, density, abi, language)
    }

    /**
     * The same splits with `selected` set for [profile]: base and feature modules, the first of the device's
     * ABIs that the bundle has, the density nearest the device's (the higher one on a tie) and the device's
     * languages. Standalone APKs are whole apps: the first is chosen only when there is no base.
     */
    fun apply(splits: List<SplitEntry>, profile: DeviceProfile): List<SplitEntry> {
        val configs = splits.map { classify(it.zipPath) }
        val abi = profile.abis.firstOrNull { wanted -> configs.any { it.abi == wanted } }
        val density = configs.mapNotNull { it.density }
            .minWithOrNull(compareBy({ abs(densityDpi.getValue(it) - profile.densityDpi) }, { -densityDpi.getValue(it) }))
        val languages = profile.languages.map(::normalizeLanguage)
        val standalone = if (configs.any { it.kind == SplitKind.BASE }) -1 else configs.indexOfFirst { it.kind == SplitKind.STANDALONE }
        return splits.mapIndexed { index, split ->
            val c = configs[index]
            val selected = when (c.kind) {
                SplitKind.BASE, SplitKind.FEATURE -> true
                SplitKind.STANDALONE -> index == standalone
                SplitKind.OTHER -> false
                else -> (c.abi != null && c.abi == abi) || (c.density != null && c.density == density) ||
                    (c.language != null && normalizeLanguage(c.language) in languages)
            }
            split.copy(selected = selected)
        }
    }

    /** "en_US", "en-rUS" and "en-US" are one language tag. */
    private fun normalizeLanguage(tag: String): String =
        tag.lowercase(Locale.ROOT).replace('_', '-').replace(Regex("-r([a-z]{2})$"), "-$1")
}

/*
 * Checks SplitSelector in two steps. classify reads a kind, density, ABI and language from an
 * entry's path, and apply marks which SplitEntry items are selected for a DeviceProfile. The split
 * helper builds its entries through classify, so a wrong classification also shows up in the
 * selection tests. The expected lists follow the order in which the paths were given, not the
 * profile's order of preference.
 */
package com.dalrono.sideload.parse

import com.dalrono.sideload.parse.SplitSelector.SplitConfig
import org.junit.Assert.assertEquals
import org.junit.Test

class SplitSelectorTest {

    /**
     * Every entry starts unselected with a size of 1, so only apply decides what is chosen. The
     * display name is the last path segment.
     */
    private fun split(path: String) = SplitEntry(path, path.substringAfterLast('/'), SplitSelector.classify(path).kind, sizeBytes = 1, selected = false)

    private fun chosen(profile: DeviceProfile, vararg paths: String) =
        SplitSelector.apply(paths.map(::split), profile).filter { it.selected }.map { it.zipPath }

    @Test fun namesFromEachBundleFormat() {
        // ABI names come back with hyphens, so arm64_v8a becomes arm64-v8a. Languages come back in
        // lower case, so pt_BR becomes pt_br. A config after a feature name is FEATURE_CONFIG, and
        // an unknown suffix such as astc is OTHER.
        val cases = mapOf(
            // bundletool
            "splits/base-master.apk" to SplitConfig(SplitKind.BASE, null, null, null),
            "splits/base-arm64_v8a.apk" to SplitConfig(SplitKind.ABI, null, "arm64-v8a", null),
            "splits/base-x86_64.apk" to SplitConfig(SplitKind.ABI, null, "x86_64", null),
            "splits/base-xxhdpi.apk" to SplitConfig(SplitKind.DENSITY, "xxhdpi", null, null),
            "splits/base-en.apk" to SplitConfig(SplitKind.LANGUAGE, null, null, "en"),
            "splits/feature-master.apk" to SplitConfig(SplitKind.FEATURE, null, null, null),
            "splits/feature-arm64_v8a.apk" to SplitConfig(SplitKind.FEATURE_CONFIG, null, "arm64-v8a", null),
            "splits/base-astc.apk" to SplitConfig(SplitKind.OTHER, null, null, null),
            "standalones/standalone-arm64_v8a_xxhdpi.apk" to SplitConfig(SplitKind.STANDALONE, null, null, null),
            "universal.apk" to SplitConfig(SplitKind.STANDALONE, null, null, null),
            // .apkm and SAI .apks
            "base.apk" to SplitConfig(SplitKind.BASE, null, null, null),
            "split_config.armeabi_v7a.apk" to SplitConfig(SplitKind.ABI, null, "armeabi-v7a", null),
            "split_config.pt_BR.apk" to SplitConfig(SplitKind.LANGUAGE, null, null, "pt_br"),
            "split_camera.apk" to SplitConfig(SplitKind.FEATURE, null, null, null),
            "split_camera.config.hdpi.apk" to SplitConfig(SplitKind.FEATURE_CONFIG, "hdpi", null, null),
            // .xapk
            "com.example.app.apk" to SplitConfig(SplitKind.BASE, null, null, null),
            "config.tvdpi.apk" to SplitConfig(SplitKind.DENSITY, "tvdpi", null, null),
        )
        // The path is the assertion message, so a failure names the case that broke.
        cases.forEach { (path, expected) -> assertEquals(path, expected, SplitSelector.classify(path)) }
    }

    @Test fun picksTheFirstDeviceAbiTheBundleHas() {
        // The device prefers x86_64, which the bundle lacks, so its next ABI, arm64-v8a, is
        // picked. armeabi-v7a is left out even though the device lists it.
        val profile = DeviceProfile(listOf("x86_64", "arm64-v8a", "armeabi-v7a"), 160, listOf("en"))
        assertEquals(
            listOf("base.apk", "split_config.arm64_v8a.apk"),
            chosen(profile, "base.apk", "split_config.armeabi_v7a.apk", "split_config.arm64_v8a.apk"),
        )
    }

    @Test fun picksTheNearestDensityAndTheHigherOnATie() {
        // The profile has no ABIs and no languages, so only density decides.
        val at = { dpi: Int -> DeviceProfile(emptyList(), dpi, emptyList()) }
        val paths = arrayOf("config.mdpi.apk", "config.xhdpi.apk", "config.xxxhdpi.apk")
        // At 400 dpi, xhdpi (320) is 80 away and xxxhdpi (640) is 240 away, so xhdpi wins.
        assertEquals(listOf("config.xhdpi.apk"), chosen(at(400), *paths))
        assertEquals(listOf("config.xxxhdpi.apk"), chosen(at(480), *paths)) // 160 from both xhdpi and xxxhdpi
        // At 120 dpi, mdpi (160) is only 40 away and is the nearest.
        assertEquals(listOf("config.mdpi.apk"), chosen(at(120), *paths))
    }

    @Test fun picksTheDeviceLanguagesWithOrWithoutRegion() {
        // pt and pt_rBR both match, the second through the resource-style r before the region.
        // pt_PT has a region the device does not list, and de is not listed at all.
        val profile = DeviceProfile(emptyList(), 160, listOf("pt-BR", "pt", "fr"))
        assertEquals(
            listOf("split_config.pt.apk", "split_config.pt_rBR.apk", "split_config.fr.apk"),
            chosen(profile, "split_config.pt.apk", "split_config.pt_rBR.apk", "split_config.pt_PT.apk", "split_config.fr.apk", "split_config.de.apk"),
        )
    }

    @Test fun keepsModulesAndChoosesAStandaloneOnlyWithoutBase() {
        val profile = DeviceProfile.sample()
        // With base-master present, the feature module and its arm64 config stay. feature-x86 is
        // not chosen for the sample profile, and the OTHER split base-astc and the standalone
        // universal.apk are left out.
        assertEquals(
            listOf("splits/base-master.apk", "splits/feature-master.apk", "splits/feature-arm64_v8a.apk"),
            chosen(profile, "splits/base-master.apk", "splits/feature-master.apk", "splits/feature-arm64_v8a.apk",
                "splits/feature-x86.apk", "splits/base-astc.apk", "universal.apk"),
        )
        // Without a base, exactly one standalone is chosen, the first one given.
        assertEquals(listOf("standalones/standalone-a.apk"), chosen(profile, "standalones/standalone-a.apk", "standalones/standalone-b.apk"))
    }
}

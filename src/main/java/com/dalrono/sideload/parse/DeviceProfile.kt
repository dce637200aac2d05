package com.dalrono.sideload.parse

/**
 * The device facts split selection depends on.
 */
data class DeviceProfile(
    val abis: List<String>,
    val densityDpi: Int,
    val languages: List<String>,
) {
    /**
     * Fixed values that never read the device; `ApkMetadata.deviceProfile` builds the real
     * profile.
     */
    companion object {
        /** A typical arm64 phone in an English-US locale. */
        fun sample() = DeviceProfile(
            abis = listOf("arm64-v8a", "armeabi-v7a", "armeabi"),
            densityDpi = 480,
            languages = listOf("en-US", "en", "es"),
        )
    }
}

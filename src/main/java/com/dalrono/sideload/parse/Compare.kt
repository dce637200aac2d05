package com.dalrono.sideload.parse

/**
 * Installed-state comparison from version code and signing-cert SHA-256.
 */
object Compare {

    /**
     * @param incomingCode versionCode of what we're about to install
     * @param incomingCert SHA-256 of its signing cert (colon-hex, any case), or null
     * @param installed lookup result, or null when the package is absent
     */
    fun of(incomingCode: Long?, incomingCert: String?, installed: InstalledInfo?): InstallCompare {
        if (installed == null) {
            // New only when the incoming version code is known.
            return if (incomingCode == null) InstallCompare.UNKNOWN else InstallCompare.NEW
        }
        // A package that is present but not visible is never compared, even when both version
        // codes are known.
        if (!installed.visible) return InstallCompare.UNKNOWN

        // Dropping colons and case makes "AB:CD" equal "abcd".
        val inCert = incomingCert?.replace(":", "")?.lowercase()
        val onCert = installed.certSha256?.replace(":", "")?.lowercase()
        // A differing signing cert takes precedence over any version comparison.
        if (inCert != null && inCert.isNotBlank() && onCert != null && onCert.isNotBlank() &&
            inCert != onCert
        ) {
            return InstallCompare.SIGNATURE_MISMATCH
        }

        // Reached only when the certs match or either is missing.
        val inCode = incomingCode ?: return InstallCompare.UNKNOWN
        return when {
            inCode > installed.versionCode -> InstallCompare.UPGRADE
            inCode < installed.versionCode -> InstallCompare.DOWNGRADE
            else -> InstallCompare.SAME
        }
    }
}

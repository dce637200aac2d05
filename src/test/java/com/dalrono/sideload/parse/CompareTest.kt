/*
 * Checks how Compare.of ranks a version code and certificate against the installed copy. A missing
 * code is UNKNOWN whether or not a copy is installed. No installed copy gives NEW, and a copy that
 * is not visible gives UNKNOWN. Certificates match ignoring colons and case, so "abcd" equals
 * "AB:CD".
 */
package com.dalrono.sideload.parse

import org.junit.Assert.assertEquals
import org.junit.Test

class CompareTest {
    private fun installed(code: Long, cert: String? = "AB:CD", visible: Boolean = true) = InstalledInfo("x", code, cert, visible)

    @Test fun comparesWithTheInstalledCopy() {
        assertEquals(InstallCompare.NEW, Compare.of(5, "ab:cd", null))
        assertEquals(InstallCompare.UNKNOWN, Compare.of(null, "ab:cd", null))
        assertEquals(InstallCompare.UNKNOWN, Compare.of(5, "ab:cd", installed(4, visible = false)))
        assertEquals(InstallCompare.UPGRADE, Compare.of(5, "abcd", installed(4)))
        assertEquals(InstallCompare.DOWNGRADE, Compare.of(3, "ab:cd", installed(4)))
        // A null certificate skips the certificate check, so equal codes give SAME.
        assertEquals(InstallCompare.SAME, Compare.of(4, null, installed(4)))
        assertEquals(InstallCompare.SIGNATURE_MISMATCH, Compare.of(5, "ab:ce", installed(4)))
        assertEquals(InstallCompare.UNKNOWN, Compare.of(null, "ab:cd", installed(4)))
    }
}

package com.dalrono.sideload.parse

/** Signing-certificate fingerprint formatting. */
object CertFormat {

    /** UPPERCASE, two-hex colon-separated. */
    fun sha256Colon(bytes: ByteArray): String =
        bytes.joinToString(":") { "%02X".format(it.toInt() and 0xFF) }

    /** True for 64 hex digits, ignoring colons and spaces. */
    fun looksLikeSha256(s: String): Boolean {
        val cleaned = s.replace(":", "").replace(" ", "")
        // Case-insensitive, so the 32-byte output of `sha256Colon` (64 digits, 31 colons) passes.
        return cleaned.length == 64 && cleaned.all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' }
    }
}

/*
 * Each parse ends in a bundle, an encrypted APKM reported by name and size, or a named failure.
 */
package com.dalrono.sideload.parse

/** The outcome of [BundleParser.parse]. */
sealed class ParseResult {
    data class Ok(val bundle: ParsedBundle) : ParseResult()
    data class EncryptedApkm(val sourceName: String, val sizeBytes: Long) : ParseResult()
    data class Failed(val name: String, val message: String) : ParseResult()
}

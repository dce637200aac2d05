package com.dalrono.sideload.parse

/**
 * Decides what the picked bytes are from file name and header magic.
 */
object FormatDetect {

    /**
     * ZIP signatures for the local file header, the end record of an empty archive, and the
     * spanned-archive marker.
     */
    private val zipLocal = byteArrayOf(0x50, 0x4B, 0x03, 0x04)
    private val zipEmpty = byteArrayOf(0x50, 0x4B, 0x05, 0x06)
    private val zipSpanned = byteArrayOf(0x50, 0x4B, 0x07, 0x08)

    fun looksLikeZip(header: ByteArray): Boolean =
        header.size >= 4 && (
            headerStarts(header, zipLocal) ||
                headerStarts(header, zipEmpty) ||
                headerStarts(header, zipSpanned)
            )

    private fun headerStarts(header: ByteArray, magic: ByteArray): Boolean {
        if (header.size < magic.size) return false
        for (i in magic.indices) if (header[i] != magic[i]) return false
        return true
    }

    fun extensionOf(name: String): String {
        // Both '/' and '\' count as separators, so "dir\app.APKM" gives "apkm", "archive.tar.gz"
        // gives "gz", and a name with no dot gives "".
        val afterSlash = name.substringAfterLast('/')
        val baseName = afterSlash.substringAfterLast('\\')
        val dot = baseName.lastIndexOf('.')
        return if (dot < 0) "" else baseName.substring(dot + 1).lowercase()
    }

    /**
     * A file with the .apkm extension whose header is not ZIP magic.
     */
    fun isLikelyEncryptedApkm(fileName: String, header: ByteArray): Boolean =
        extensionOf(fileName) == "apkm" && !looksLikeZip(header)
}

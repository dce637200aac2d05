/*
 * Test helpers for the UI tests. A ContentProvider answers the document picker with a file from
 * local disk, and builders make ZIP, APK-shaped, PNG and PackageInfo fixtures. answer must be
 * called after the app has started an ACTION_OPEN_DOCUMENT request. It registers the provider,
 * builds a content URI whose path is the file's absolute path, and returns that URI as the
 * picker's result. The provider reads the path back in query and openFile, so the file must stay
 * on disk until the app has read it.
 */
package com.dalrono.sideload.ui

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Stand-in for the system's document provider: serves a file of this machine as the content:// document
 * that the user picked, with its display name and size, as the picker's provider would.
 */
class PickedDocuments : ContentProvider() {
    override fun onCreate() = true
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, order: String?): Cursor =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply {
            // The URI path is the absolute path set in answer, so it resolves directly to the
            // file. The single row carries the name and length that the app reads for a picked
            // document.
            val file = File(uri.path!!)
            addRow(arrayOf<Any>(file.name, file.length()))
        }
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(uri.path!!), ParcelFileDescriptor.MODE_READ_ONLY)
    /**
     * Changes are not supported: insert gives null, and delete and update report zero rows.
     */
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0

    companion object {
        private const val AUTHORITY = "com.dalrono.sideload.picked"

        /** Answers the document picker that [activity] opened with [file]. */
        fun answer(activity: Activity, file: File) {
            Robolectric.setupContentProvider(PickedDocuments::class.java, AUTHORITY)
            val shadow = shadowOf(activity)
            // Takes the pending request off the shadow. The check fails the test if the app
            // started anything other than the picker.
            val request = shadow.nextStartedActivityForResult
            check(request.intent.action == Intent.ACTION_OPEN_DOCUMENT) { "no document picker was opened" }
            val uri = Uri.Builder().scheme("content").authority(AUTHORITY).path(file.absolutePath).build()
            // receiveResult delivers RESULT_OK with the URI as data, matched to the request by its
            // intent.
            shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        }
    }
}

/** A ZIP of the given entries. */
fun zipBytes(vararg entries: Pair<String, ByteArray>): ByteArray {
    val out = ByteArrayOutputStream()
    // use closes the stream, which writes the central directory before the bytes are read.
    ZipOutputStream(out).use { zip ->
        for ((name, bytes) in entries) {
            zip.putNextEntry(ZipEntry(name))
            zip.write(bytes)
            zip.closeEntry()
        }
    }
    return out.toByteArray()
}

/** An APK's shape: a ZIP with a manifest, code and [files] - 2 more entries. */
fun apkBytes(files: Int = 2, padding: Int = 0): ByteArray =
    zipBytes(*(listOf("AndroidManifest.xml" to ByteArray(padding), "classes.dex" to ByteArray(16)) +
        (3..files).map { "res/raw/f$it" to ByteArray(8) }).toTypedArray())

/**
 * Encodes a transparent 4×4 bitmap, so icon decoding gets real PNG bytes.
 */
fun pngBytes(): ByteArray = ByteArrayOutputStream().also {
    Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
}.toByteArray()

/**
 * Creates the picked folder under filesDir on first use and overwrites any earlier file of the
 * same name.
 */
fun writeFile(context: Context, name: String, bytes: ByteArray): File =
    File(context.filesDir, "picked/$name").apply { parentFile!!.mkdirs(); writeBytes(bytes) }

/** The package that the phone's PackageManager would read from an APK, signed by [cert]. */
fun packageInfo(packageName: String, versionName: String, versionCode: Long, cert: ByteArray, minSdk: Int = 26) =
    PackageInfo().apply {
        this.packageName = packageName
        this.versionName = versionName
        longVersionCode = versionCode
        applicationInfo = android.content.pm.ApplicationInfo().apply {
            this.packageName = packageName
            minSdkVersion = minSdk
        }
        signingInfo = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature(cert))) }
    }

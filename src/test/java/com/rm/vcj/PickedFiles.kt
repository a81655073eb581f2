/*
 * A content provider that serves the files of one folder by name, so picker results in tests can
 * be real content uris: query reports display name and size, getType picks a MIME type from the
 * extension, and openFile opens the file in the requested mode.
 */
package com.rm.vcj

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import java.io.File

/** The document provider that the picker hands files from: the files of one folder, by name. */
class PickedFiles : ContentProvider() {
    companion object {
        const val AUTHORITY = "com.rm.vcj.test.files"
        /**
         * This must be set before any uri is resolved; lateinit throws otherwise.
         */
        lateinit var folder: File
        fun uri(name: String): Uri = Uri.parse("content://$AUTHORITY/$name")
    }

    private fun file(uri: Uri) = File(folder, uri.lastPathSegment!!)

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply {
            val f = file(uri)
            // A missing file gives a cursor with the columns but no row.
            if (f.exists()) addRow(arrayOf<Any>(f.name, f.length()))
        }

    /**
     * Only png and mp4 are recognised; everything else, .goblocks included, is
     * application/octet-stream.
     */
    override fun getType(uri: Uri): String = when (uri.lastPathSegment!!.substringAfterLast('.')) {
        "png" -> "image/png"
        "mp4" -> "video/mp4"
        else -> "application/octet-stream"
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode))

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
}

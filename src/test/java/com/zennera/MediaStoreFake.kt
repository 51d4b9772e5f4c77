/*
 * Serves image files that a test wrote to the app's picker code. image() writes a file, records it
 * in the shared files map under a numeric id, returns either a media-store URI or a media-document
 * URI, and registers an input stream for that URI with the shadow content resolver. install()
 * registers this provider under both authorities, and query() answers with the id and the file's
 * path when the id is known.
 */
package com.zennera

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.MediaStore
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * The phone's media store for the picker: image files that a test made, served by id under the
 * media authority and as media documents ("image:<id>"), rows and content.
 */
class MediaStoreFake : ContentProvider() {
    companion object {
        /**
         * Lives in the companion, so it outlives each provider instance; install() clears it,
         * which also restarts the ids at 1.
         */
        val files = mutableMapOf<String, File>()

        fun install() {
            files.clear()
            Robolectric.setupContentProvider(MediaStoreFake::class.java, "media")
            Robolectric.setupContentProvider(MediaStoreFake::class.java, "com.android.providers.media.documents")
        }

        /** Writes a small image file and returns its content URI, as the picker would hand it. */
        fun image(dir: File, document: Boolean = false): Uri {
            // Ids follow the map's size: the first image after install() is "1", the next "2".
            val id = (files.size + 1).toString()
            val file = File(dir, "picked$id.png")
            // The last byte is the id, so every file's content differs.
            file.writeBytes(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), id.toByte()))
            files[id] = file
            val uri = if (document) Uri.parse("content://com.android.providers.media.documents/document/image%3A$id")
            else Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id)
            // The supplier opens the file on each read, so a file emptied after this call is read
            // back empty.
            shadowOf(RuntimeEnvironment.getApplication().contentResolver).registerInputStreamSupplier(uri) { file.inputStream() }
            return uri
        }
    }

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        // A media-store query passes the id in selectionArgs; otherwise the id is the last path
        // segment, taken after the colon for "image:3" and whole for a plain "3".
        val id = selectionArgs?.firstOrNull() ?: uri.lastPathSegment!!.substringAfter(":")
        val cursor = MatrixCursor(arrayOf(MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA))
        // An unknown id gives an empty cursor instead of an error.
        files[id]?.let { cursor.addRow(arrayOf(id, it.absolutePath)) }
        return cursor
    }

    override fun getType(uri: Uri) = "image/png"

    /**
     * Nothing is written: insert returns null, and delete and update report zero rows changed.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0
}

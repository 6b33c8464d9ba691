/*
 * STAND-IN for the system's MediaStore provider, which Robolectric lacks: the part of the "media"
 * authority that saving to Downloads uses. insert() makes a row, the row's bytes live in a file,
 * and update() changes the row's values. Registered by the tests, as the system's provider is.
 */
package com.torterix.stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File

class MediaStoreDownloads : ContentProvider() {
    /** Row id → its values and bytes, as the tests read them back. */
    val rows = mutableMapOf<Long, Pair<ContentValues, File>>()

    override fun onCreate() = true
    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val id = rows.size + 1L
        rows[id] = ContentValues(values) to File.createTempFile("download", null)
        return ContentUris.withAppendedId(uri, id)
    }
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?): Int {
        val row = rows[ContentUris.parseId(uri)] ?: return 0
        row.first.putAll(values); return 1
    }
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(rows[ContentUris.parseId(uri)]!!.second, ParcelFileDescriptor.parseMode(mode))
    override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?): Cursor? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun getType(uri: Uri): String? = null
}

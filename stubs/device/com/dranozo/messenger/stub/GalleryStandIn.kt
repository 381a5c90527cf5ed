package com.dranozo.messenger.stub

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.File

/**
 * Stands for the device's media store (the MediaStore provider, authority "media") under
 * Robolectric, which has none: inserted items are kept with their columns and a backing file in the
 * app's files dir, so saving to the gallery, listing it newest first and reading an item work.
 * Register it in a test with Robolectric.setupContentProvider(GalleryStandIn::class.java, "media").
 */
class GalleryStandIn : ContentProvider() {
    private val items = linkedMapOf<Long, ContentValues>()

    override fun onCreate() = true

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val id = (items.keys.maxOrNull() ?: 0L) + 1
        items[id] = ContentValues(values ?: ContentValues()).apply { put(MediaStore.MediaColumns.DATE_MODIFIED, id) }
        return ContentUris.withAppendedId(uri, id)
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val id = ContentUris.parseId(uri)
        require(id in items) { "Нет такого файла: $uri" }
        return ParcelFileDescriptor.open(fileOf(id), ParcelFileDescriptor.parseMode(mode) or ParcelFileDescriptor.MODE_CREATE)
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        val item = items[ContentUris.parseId(uri)] ?: return 0
        values?.let { item.putAll(it) }
        return 1
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        val id = ContentUris.parseId(uri)
        fileOf(id).delete()
        return if (items.remove(id) != null) 1 else 0
    }

    /**
     * The images table lists image/ items, the files table with a media_type condition lists the
     * others (media_type NONE); a single item's URI gives that item. Newest first.
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        val columns = projection ?: arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.SIZE)
        val single = uri.lastPathSegment?.toLongOrNull()
        val isImage = { v: ContentValues -> v.getAsString(MediaStore.MediaColumns.MIME_TYPE).orEmpty().startsWith("image/") }
        val rows = items.entries.reversed().filter { (id, v) ->
            when {
                single != null -> id == single
                uri.pathSegments.contains("images") -> isImage(v)
                selection != null -> !isImage(v)
                else -> true
            }
        }
        return MatrixCursor(columns).apply {
            rows.forEach { (id, v) ->
                addRow(columns.map { c ->
                    when (c) {
                        MediaStore.MediaColumns._ID -> id
                        MediaStore.MediaColumns.SIZE -> fileOf(id).length()
                        else -> v.get(c)
                    }
                })
            }
        }
    }

    override fun getType(uri: Uri): String? = items[ContentUris.parseId(uri)]?.getAsString(MediaStore.MediaColumns.MIME_TYPE)

    /** The bytes saved under [id], e.g. to check what the app wrote. */
    fun fileOf(id: Long) = File(context!!.filesDir, "gallery-$id")
}

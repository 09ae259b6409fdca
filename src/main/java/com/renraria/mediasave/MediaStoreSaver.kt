/*
 * Publishes a finished file to the shared Downloads collection through MediaStore, copying its
 * bytes into a new entry under Downloads/Media Save.
 */
package com.renraria.mediasave

import android.content.ContentValues
import android.content.Context
import android.os.Environment
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import java.io.File

object MediaStoreSaver {
    /** Copies a finished file into Downloads/Media Save/. Returns the display path. */
    fun saveToDownloads(context: Context, file: File): String {
        // The lowercased extension picks the type, so clip.MP4 maps to video/mp4; unknown
        // extensions fall back to application/octet-stream.
        val mime = MimeTypeMap.getSingleton()
            .getMimeTypeFromExtension(file.extension.lowercase())
            ?: "application/octet-stream"
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, file.name)
            put(MediaStore.MediaColumns.MIME_TYPE, mime)
            put(
                MediaStore.MediaColumns.RELATIVE_PATH,
                "${Environment.DIRECTORY_DOWNLOADS}/Media Save"
            )
            // The entry stays pending and hidden from other apps until the copy finishes and the
            // flag is cleared to 0.
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }
        val resolver = context.contentResolver
        val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
            ?: error("Could not create the file in Downloads.")
        try {
            resolver.openOutputStream(uri)!!.use { out ->
                file.inputStream().use { it.copyTo(out) }
            }
            resolver.update(uri, ContentValues().apply {
                put(MediaStore.MediaColumns.IS_PENDING, 0)
            }, null, null)
        } catch (e: Exception) {
            // Don't leave a half-written pending entry behind if the copy dies mid-stream.
            resolver.delete(uri, null, null)
            throw e
        }
        // The path is built from the file name rather than read back from the resolver.
        return "Downloads/Media Save/${file.name}"
    }
}

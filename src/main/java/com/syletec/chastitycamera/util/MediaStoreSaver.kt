/*
 * Writes a bitmap as a quality-95 JPEG into the shared image collection, and returns false rather
 * than throwing when the insert, the stream or the compression fails.
 */
package com.syletec.chastitycamera.util

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.provider.MediaStore.Images.Media

object MediaStoreSaver {

    fun saveImageToGallery(context: Context, bitmap: Bitmap, displayName: String): Boolean = runCatching {
        val values = ContentValues().apply { put(Media.DISPLAY_NAME, "$displayName.jpg"); put(Media.MIME_TYPE, "image/jpeg") }
        // A null uri or stream throws here, and runCatching turns that into false.
        val uri = context.contentResolver.insert(Media.EXTERNAL_CONTENT_URI, values)!!
        context.contentResolver.openOutputStream(uri)!!.use { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) }
    }.getOrDefault(false)
}

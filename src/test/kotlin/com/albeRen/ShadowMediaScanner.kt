package com.albeRen

import android.content.ContentUris
import android.content.Context
import android.media.MediaScannerConnection
import android.provider.MediaStore
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Host stand-in for the media scanner (Robolectric's own records the paths and never calls back):
 * each path is looked up in the media store stand-in and reported to the callback on a background
 * thread, as on a device. Registered for every test in robolectric.properties.
 */
@Implements(MediaScannerConnection::class)
class ShadowMediaScanner {
    companion object {
        @JvmStatic
        @Implementation
        fun scanFile(context: Context, paths: Array<String>?, mimeTypes: Array<String>?,
                     callback: MediaScannerConnection.OnScanCompletedListener?) {
            val uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            Thread {
                paths?.forEach { path ->
                    val id = context.contentResolver.query(uri, arrayOf(MediaStore.Images.Media._ID),
                        "${MediaStore.Images.Media.DATA} = ?", arrayOf(path), null)
                        ?.use { if (it.moveToFirst()) it.getLong(0) else null }
                    callback?.onScanCompleted(path, id?.let { ContentUris.withAppendedId(uri, it) })
                }
            }.start()
        }
    }
}

/*
 * Encodes a bitmap as PNG into the shared Pictures directory, creating it if needed. Only the base
 * name survives, so "dir/page.jpg" becomes "page.png", and an existing file with that name is
 * overwritten.
 */
package app.images

import android.content.Context
import android.graphics.Bitmap
import android.os.Environment
import java.io.File

/**
 * Writes a page into the device's public Pictures folder.
 */
class ImageSaver {
    /** Saves [bitmap] as a PNG named after [name], without its folders and extension. */
    fun save(bitmap: Bitmap, name: String, context: Context) {
        @Suppress("DEPRECATION")
        val folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
        folder.mkdirs()
        File(folder, "${File(name).nameWithoutExtension}.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}

// Stand-in for the uni-app runtime's CompressUtil: re-encodes the image at src into dst.
package io.dcloud.common.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.FileOutputStream

object CompressUtil {
    /** Returns a message naming dst on success, null when src can't be decoded or dst written. */
    @JvmStatic
    fun compressImage(src: String, dst: String, isPng: Boolean, context: Context): String? {
        val bitmap = BitmapFactory.decodeFile(src) ?: return null
        val format = if (isPng) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG
        val written = try {
            FileOutputStream(dst).use { bitmap.compress(format, 80, it) }
        } catch (error: Exception) {
            false
        }
        return if (written) "compressed to $dst" else null
    }
}

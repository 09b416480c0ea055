/*
 * Tests the Android image picker bridge against a content provider that serves small real PNG or
 * JPEG files. pick starts a request, drains the main looper and grabs the picker intent the host
 * launched for a result. Its returned function plays the user's choice by feeding the host a
 * result whose ClipData lists the given URIs, unless the bridge has already answered without a
 * picker. A successful pick must copy each image into the target folder, optionally re-encoded
 * under a -compressed name. Every other case must answer with a status.
 */
package uts.sdk.modules

import android.app.Activity
import android.content.ClipData
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import io.dcloud.uts.UTSCallback
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import uts.sdk.modules.jzxImagePicker.pickAndroidImagesByJs

/** Serves content://images/<name>.png or .jpg as a small real image. */
class Images : ContentProvider() {
    override fun onCreate() = true
    override fun getType(uri: Uri) = if (uri.path!!.endsWith(".png")) "image/png" else "image/jpeg"
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        // The temp file's suffix is the URI's last segment, such as a.png, so its extension tells
        // ImageIO which format to write.
        val file = File.createTempFile("served", uri.lastPathSegment, context!!.cacheDir)
        // ImageIO names its JPEG writer jpeg, so the jpg extension is mapped to it; each open
        // writes a fresh 4 by 4 image.
        ImageIO.write(BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), file.extension.replace("jpg", "jpeg"), file)
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    }
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<String>?) = 0
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class ImagePickerTest {
    private val host = startHost().get()
    private val folder = File(host.cacheDir, "jzx-image-picker")
    private val images = listOf("content://images/a.png", "content://images/b.jpg")

    init {
        Robolectric.setupContentProvider(Images::class.java, "images")
    }

    /** Starts a pick; the returned function plays the system picker, unless the pick answered at once. */
    private fun pick(count: Int = 2, compressed: Boolean = false, directory: File = folder): (Int, List<String>) -> JSONObject {
        var answer: String? = null
        pickAndroidImagesByJs(directory.absolutePath, count, compressed, UTSCallback { answer = it[0] as String })
        shadowOf(Looper.getMainLooper()).idle()
        // This is null if no picker was launched; the returned function then relies on an answer
        // that has already been given.
        val request = shadowOf(host).nextStartedActivityForResult?.intent
        return { resultCode, uris ->
            if (answer == null) {
                assertEquals(MediaStore.ACTION_PICK_IMAGES, request!!.action)
                // The first URI creates the ClipData and the rest are added as items, giving a
                // multi-select result.
                val chosen = ClipData.newRawUri("", Uri.parse(uris[0]))
                uris.drop(1).forEach { chosen.addItem(ClipData.Item(Uri.parse(it))) }
                shadowOf(host).receiveResult(request, resultCode, Intent().apply { clipData = chosen })
            }
            JSONObject(awaitAnswer { answer })
        }
    }

    private fun status(answer: JSONObject) = answer.getString("status")

    @Test
    fun chosenImagesAreCopiedIntoTheFolder() {
        val files = pick()(Activity.RESULT_OK, images).getJSONArray("files")
        assertEquals(2, files.length())
        for (i in 0 until 2) {
            val file = File(folder, files.getJSONObject(i).getString("name"))
            // The reported size must equal the length of the copy written in the folder.
            assertEquals(file.length(), files.getJSONObject(i).getLong("size"))
            assertTrue(file.length() > 0)
        }
        val compressed = pick(compressed = true)(Activity.RESULT_OK, images).getJSONArray("files")
        // With compression on, each name ends in -compressed. followed by the source's extension,
        // in the order picked: a.png, then b.jpg.
        assertEquals(listOf("png", "jpg"), (0 until 2).map {
            compressed.getJSONObject(it).getString("name").substringAfter("-compressed.")
        })
    }

    @Test
    fun picksThatGiveNoFiles() {
        // This pick is left open, so the next pick finds one already running and answers
        // unavailable at once, without a picker.
        val running = pick()
        assertEquals("unavailable", status(pick()(Activity.RESULT_OK, images)))
        assertEquals("cancel", status(running(Activity.RESULT_CANCELED, images)))
        // Two images against a limit of one give limit. A file URI, and a folder other than
        // jzx-image-picker, both give read_error.
        assertEquals("limit", status(pick(count = 1)(Activity.RESULT_OK, images)))
        assertEquals("read_error", status(pick()(Activity.RESULT_OK, listOf("file:///sdcard/a.png"))))
        assertEquals("read_error", status(pick(directory = File(host.cacheDir, "other"))(Activity.RESULT_OK, images)))
    }
}

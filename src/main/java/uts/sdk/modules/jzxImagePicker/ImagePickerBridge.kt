/*
 * Runs one system image-picker session at a time and turns the chosen images into files in a cache
 * directory, reporting back through a callback as a JSON string. pick works on the main thread,
 * refuses a new session while current is set, and starts a Selection. The Selection registers
 * activity-result and activity-destroy listeners, launches the photo picker or the document
 * picker, and copies the returned content URIs on a worker thread through copyImages. Every
 * outcome goes through Selection.finish, which clears current and removes both listeners before
 * invoking the callback, so each session's callback fires at most once.
 */
package uts.sdk.modules.jzxImagePicker

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ext.SdkExtensions
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import io.dcloud.common.util.CompressUtil
import io.dcloud.uts.UTSAndroid
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

object ImagePickerBridge {
    /**
     * pick, result handling and finish run through this main-thread handler, so current is only
     * changed from one thread.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Advances by one per pick and wraps from 19279 back to 19024, keeping codes in 19024..19279.
     */
    private var nextRequestCode = 19024
    /**
     * Directory whose old picked- files were already purged; later calls for the same directory
     * skip the purge, so files from earlier picks in this process remain.
     */
    private var preparedDirectory: File? = null
    /**
     * The active session, or null; while it is non-null, pick answers unavailable.
     */
    private var current: Selection? = null

    fun pick(
        activity: Activity,
        directory: String,
        count: Int,
        compressed: Boolean,
        callback: (String) -> Unit
    ) {
        // The busy check and the assignment of current run in one posted task, so two picks cannot
        // both pass the check.
        main.post {
            if (current != null || activity.isFinishing || activity.isDestroyed) {
                callback(result("unavailable"))
                return@post
            }
            // Request codes cycle within a fixed range.
            val requestCode = nextRequestCode++
            if (nextRequestCode == 19280) {
                nextRequestCode = 19024
            }
            val selection = Selection(activity, requestCode, File(directory), count, compressed, callback)
            current = selection
            // current is set before launch so that a launch failure, which calls finish, can match
            // and clear it.
            selection.launch()
        }
    }

    /**
     * Synchronized because copyImages calls it from worker threads and it reads and writes
     * preparedDirectory.
     */
    @Synchronized
    private fun prepareDirectory(directory: File) {
        // Only an absolute path whose last segment is jzx-image-picker is accepted, which limits
        // the purge below to that folder; /x/jzx-image-picker passes, a relative jzx-image-picker
        // fails.
        if (!directory.isAbsolute || directory.name != "jzx-image-picker") {
            throw IOException("Invalid image cache")
        }
        if (!directory.isDirectory && !directory.mkdirs()) {
            throw IOException("Cannot create image cache")
        }
        if (preparedDirectory == directory) {
            return
        }
        directory.listFiles { file -> file.isFile && file.name.startsWith("picked-") }
            ?.forEach { it.delete() }
        preparedDirectory = directory
    }

    /**
     * Returns [{name, size}] in URI order, or null on any failure, after deleting every file
     * created in this call, so the result is all or nothing.
     */
    private fun copyImages(
        context: Context,
        directory: File,
        uris: List<Uri>,
        compressed: Boolean
    ): JSONArray? {
        val resolver = context.contentResolver
        val created = mutableListOf<File>()
        return try {
            prepareDirectory(directory)
            JSONArray().also { files ->
                for (uri in uris) {
                    val extension = imageExtension(resolver, uri)
                    // createTempFile adds a unique part to the picked- prefix, which is the prefix
                    // prepareDirectory purges.
                    var file = File.createTempFile("picked-", ".$extension", directory)
                    // Recorded before writing so that a failed copy also removes the partial file.
                    created.add(file)
                    val input = resolver.openInputStream(uri) ?: throw IOException("Cannot open selected image")
                    // copyTo returns the byte count, and both streams are closed even if copying
                    // throws.
                    val size = input.use { source ->
                        FileOutputStream(file).use { destination -> source.copyTo(destination) }
                    }
                    if (size == 0L) {
                        throw IOException("Empty image")
                    }
                    // Only jpg, jpeg and png are compressed; other image types keep the copied
                    // original.
                    if (compressed && extension in listOf("jpg", "jpeg", "png")) {
                        // Derived from the copy's name, so picked-123.jpg gives
                        // picked-123-compressed.jpg.
                        val compressedFile = File(directory, "${file.nameWithoutExtension}-compressed.$extension")
                        created.add(compressedFile)
                        val message = CompressUtil.compressImage(
                            file.absolutePath,
                            compressedFile.absolutePath,
                            extension == "png",
                            context
                        )
                        // A null or empty message, or an empty output, keeps the original and
                        // removes the output.
                        if (message.isNullOrEmpty() || compressedFile.length() <= 0L) {
                            compressedFile.delete()
                        } else {
                            file.delete()
                            file = compressedFile
                        }
                    }
                    // Size is read after any swap, so it is the length of the file actually
                    // reported.
                    files.put(JSONObject().put("name", file.name).put("size", file.length()))
                }
            }
        } catch (error: Exception) {
            created.forEach { it.delete() }
            null
        }
    }

    private fun imageExtension(resolver: ContentResolver, uri: Uri): String {
        val type = resolver.getType(uri)?.lowercase(Locale.ROOT)
        val extensions = MimeTypeMap.getSingleton()
        if (type?.startsWith("image/") == true) {
            extensions.getExtensionFromMimeType(type)?.let { return it }
        } else if (type != null && type != "application/octet-stream") {
            throw IOException("Selected item is not an image")
        }
        // Fall back to the extension of the display name.
        val name = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { cursor ->
                if (cursor.moveToFirst()) cursor.getString(0)?.substringAfterLast('.', "")?.lowercase(Locale.ROOT) else null
            }
        if (name != null) {
            val mime = extensions.getMimeTypeFromExtension(name)
            if (mime?.startsWith("image/") == true) {
                return name
            }
        }
        throw IOException("Unknown image type")
    }

    /**
     * Produces {"status":"ok","files":[...]} when files is given, otherwise only the status.
     */
    private fun result(status: String, files: JSONArray? = null): String {
        return JSONObject().put("status", status).also { json ->
            if (files != null) {
                json.put("files", files)
            }
        }.toString()
    }

    /**
     * One picker session; it owns both listeners and the callback and ends only through finish.
     */
    private class Selection(
        private val activity: Activity,
        private val requestCode: Int,
        private val directory: File,
        private val count: Int,
        private val compressed: Boolean,
        private val callback: (String) -> Unit
    ) {
        /**
         * Ensures that only the first matching activity result is handled.
         */
        private var receivedResult = false
        /**
         * Accepts a result only for this session's request code while it is still current, then
         * moves the handling to the main thread.
         */
        private val resultListener = { capturedRequestCode: Int, resultCode: Int, data: Intent? ->
            if (capturedRequestCode == requestCode && current === this && !receivedResult) {
                receivedResult = true
                main.post { onResult(resultCode, data) }
            }
        }
        /**
         * A destroyed app activity ends the session as cancel; finish ignores this if the session
         * has already ended.
         */
        private val destroyedListener: () -> Unit = {
            main.post { finish(result("cancel")) }
        }

        fun launch() {
            try {
                UTSAndroid.onAppActivityResult(resultListener)
                UTSAndroid.onAppActivityDestroy(destroyedListener)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    val intent = Intent(MediaStore.ACTION_PICK_IMAGES).setType("image/*")
                    if (count > 1) {
                        // getPickImagesMaxLimit is only called on API 33+ or R extension level 2+;
                        // otherwise count is passed as given. For example, count 200 against a
                        // limit of 100 requests 100.
                        val maxItems =
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU || SdkExtensions.getExtensionVersion(Build.VERSION_CODES.R) >= 2) {
                                minOf(count, MediaStore.getPickImagesMaxLimit())
                            } else {
                                count
                            }
                        intent.putExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, maxItems)
                    }
                    try {
                        activity.startActivityForResult(intent, requestCode)
                        return
                    } catch (error: ActivityNotFoundException) {
                        // Continue with the compatibility picker.
                    } catch (error: SecurityException) {
                    }
                }
                // Used before Android 11 or when the photo picker cannot start; it is given no
                // maximum, only multiple selection when count exceeds one.
                val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
                    .setType("image/*")
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, count > 1)
                activity.startActivityForResult(intent, requestCode)
            } catch (error: Exception) {
                // Any launch error, including listener registration, ends the session as
                // unavailable.
                finish(result("unavailable"))
            }
        }

        /**
         * Non-OK results give cancel, too many items give limit, and none or any non-content URI
         * gives read_error; otherwise copying runs off the main thread.
         */
        private fun onResult(resultCode: Int, data: Intent?) {
            if (current !== this) {
                return
            }
            if (resultCode != Activity.RESULT_OK) {
                finish(result("cancel"))
                return
            }
            val clip = data?.clipData
            // Multiple selections arrive in clipData, which takes precedence; a single pick
            // arrives in data.data.
            val uris = if (data != null && clip != null) {
                (0 until clip.itemCount).map { clip.getItemAt(it).uri }
            } else {
                listOfNotNull(data?.data)
            }
            // The document picker has no cap, so 3 items with count 2 answers limit rather than
            // truncating.
            if (uris.size > count) {
                finish(result("limit"))
                return
            }
            if (uris.isEmpty()) {
                finish(result("read_error"))
                return
            }
            // A null URI also fails this check, so the filterNotNull below removes nothing.
            if (uris.any { it?.scheme != ContentResolver.SCHEME_CONTENT }) {
                finish(result("read_error"))
                return
            }
            // The application context lets the worker thread copy files without holding the
            // activity.
            val context = activity.applicationContext
            val selectedUris = uris.filterNotNull()
            Thread {
                val files = copyImages(context, this.directory, selectedUris, compressed)
                main.post {
                    // The result is dropped if the session ended meanwhile, for example when the
                    // activity was destroyed.
                    if (current === this) {
                        finish(if (files == null) result("read_error") else result("ok", files))
                    }
                }
            }.start()
        }

        /**
         * Only the first call for the current session clears it, unregisters both listeners and
         * invokes the callback.
         */
        private fun finish(response: String) {
            if (current !== this) {
                return
            }
            current = null
            UTSAndroid.offAppActivityResult(resultListener)
            UTSAndroid.offAppActivityDestroy(destroyedListener)
            callback(response)
        }
    }
}

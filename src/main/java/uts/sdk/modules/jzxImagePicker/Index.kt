/*
 * Hands a pick request to ImagePickerBridge.pick with the current uni activity, or answers
 * unavailable at once when there is none. pickAndroidImagesByJs sets an unset fnJS to a forwarder
 * that calls invoke, then passes it on as the string callback.
 */
package uts.sdk.modules.jzxImagePicker

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback

val pickAndroidImages = { directory: String, count: Number, compressed: Boolean, callback: (result: String) -> Unit ->
    val activity = UTSAndroid.uniActivity
    if (activity == null) {
        callback("{\"status\":\"unavailable\"}")
    } else {
        // count is truncated to an Int, so 2.7 becomes 2.
        ImagePickerBridge.pick(activity, directory, count.toInt(), compressed, callback)
    }
}

fun pickAndroidImagesByJs(directory: String, count: Number, compressed: Boolean, callback: UTSCallback) {
    if (callback.fnJS == null) {
        callback.fnJS = { result: String ->
            callback.invoke(result)
        }
    }
    @Suppress("UNCHECKED_CAST")
    pickAndroidImages(directory, count, compressed, callback.fnJS as (result: String) -> Unit)
}

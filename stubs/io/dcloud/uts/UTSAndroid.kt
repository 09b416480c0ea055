// Stand-in for the uni-app runtime's UTSAndroid, the host that loads these modules: it hands them
// the app context and the current activity and forwards that activity's results and destroy event.
package io.dcloud.uts

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager

object UTSAndroid {
    private var appContext: Context? = null
    private var activity: Activity? = null
    private val resultListeners = mutableListOf<(Int, Int, Intent?) -> Unit>()
    private val destroyListeners = mutableListOf<() -> Unit>()

    fun getAppContext(): Context? = appContext
    fun getUniActivity(): Activity? = activity
    val uniActivity: Activity?
        @JvmName("uniActivityProperty") get() = activity

    fun checkSystemPermissionGranted(activity: Activity, permissions: List<String>): Boolean =
        permissions.all { activity.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }

    /** The type name that the JS side's typeof gives for this value. */
    fun `typeof`(value: Any?): String = when (value) {
        is Number -> "number"
        is String -> "string"
        is Boolean -> "boolean"
        is Function<*>, is UTSCallback -> "function"
        else -> "object"
    }

    fun onAppActivityResult(listener: (requestCode: Int, resultCode: Int, data: Intent?) -> Unit) {
        resultListeners.add(listener)
    }
    fun offAppActivityResult(listener: (requestCode: Int, resultCode: Int, data: Intent?) -> Unit) {
        resultListeners.remove(listener)
    }
    fun onAppActivityDestroy(listener: () -> Unit) {
        destroyListeners.add(listener)
    }
    fun offAppActivityDestroy(listener: () -> Unit) {
        destroyListeners.remove(listener)
    }

    internal fun hostCreated(host: Activity) {
        activity = host
        appContext = host.applicationContext
    }
    internal fun hostResult(requestCode: Int, resultCode: Int, data: Intent?) {
        resultListeners.toList().forEach { it(requestCode, resultCode, data) }
    }
    internal fun hostDestroyed(host: Activity) {
        destroyListeners.toList().forEach { it() }
        if (activity === host) activity = null
    }
}

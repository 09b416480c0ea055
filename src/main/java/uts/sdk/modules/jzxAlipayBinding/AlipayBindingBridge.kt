/*
 * Runs Alipay account authorization through the Alipay SDK, loaded by reflection, and keeps one
 * process-wide operation slot so authorization and payment do not overlap. The slot holds "",
 * "PAY:<id>", "AUTH:<id>" or "ERROR:<id>". Payments claim and release it with beginPayment and
 * endPayment. authorize claims it, checks authInfo on the main thread, runs the SDK call on a
 * worker thread and posts the outcome back to the main thread. A 120-second watchdog races that
 * worker, and whichever finishes first delivers the single callback. Callback payloads are JSON
 * strings with a status field.
 */
package uts.sdk.modules.jzxAlipayBinding

import android.app.Activity
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log

import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.jvm.JvmStatic

import org.json.JSONObject

object AlipayBindingBridge {
    @Volatile
    private var operation = ""
    private val main = Handler(Looper.getMainLooper())
    /**
     * Only authorization states count as busy; an active payment lease ("PAY:") does not.
     */
    @JvmStatic fun isBusy() = operation.startsWith("AUTH:")
        || operation.startsWith("ERROR:")
    /**
     * Returns a fresh lease id, or "" if any operation holds the slot, including a lingering
     * "ERROR:" state.
     */
    @JvmStatic @Synchronized fun beginPayment(): String {
        if (operation.isNotEmpty()) return ""
        val id = UUID.randomUUID().toString(); operation = "PAY:$id"; return id
    }
    /**
     * Releases only a matching lease, so a stale or wrong id leaves the slot unchanged.
     */
    @JvmStatic @Synchronized fun endPayment(lease: String) {
        if (operation == "PAY:$lease") operation = ""
    }
    @JvmStatic @Synchronized fun authorize(
        activity: Activity, authInfo: String, callback: (String) -> Unit
    ) {
        // A busy slot is reported through the main handler, like every other outcome.
        if (operation.isNotEmpty()) {
            main.post { callback("{\"status\":\"BUSY\"}") }; return
        }
        // The slot is claimed before validation so a concurrent call already sees it as busy.
        // Every later step checks this id before changing the slot.
        val id = UUID.randomUUID().toString(); operation = "AUTH:$id"
        main.post {
            // authInfo is parsed as a URL query only to read its parameters. Input over 16,384
            // characters, or not for the id_verify scope and the auth-code method, is rejected and
            // frees the slot.
            val uri = Uri.parse("https://alipay.invalid/?$authInfo")
            if (authInfo.length > 16_384 || uri.getQueryParameter("scope") != "id_verify"
                || uri.getQueryParameter("method") !=
                    "alipay.open.auth.sdk.code.get") {
                synchronized(this) {
                    if (operation == "AUTH:$id") operation = ""
                }
                callback("{\"status\":\"UNAVAILABLE\"}"); return@post
            }
            // Set by whichever of the watchdog and the worker's completion runs first, so the
            // callback fires once.
            val done = AtomicBoolean(false)
            // If this authorization still holds the slot after 120 s, the slot moves to "ERROR:"
            // so no new operation starts, and RESTART_REQUIRED is reported. The worker's
            // completion may later clear the slot.
            val watchdog = Runnable {
                synchronized(this@AlipayBindingBridge) {
                    if (operation != "AUTH:$id") return@Runnable
                    operation = "ERROR:$id"
                }
                if (done.compareAndSet(false, true))
                    callback("{\"status\":\"RESTART_REQUIRED\"}")
            }
            main.postDelayed(watchdog, 120_000)
            Thread {
                var result = "{\"status\":\"UNAVAILABLE\"}"
                // False only between switching the SDK to ONLINE and restoring the saved
                // environment.
                var restored = true
                // Names the step shown in the warning log if an exception escapes.
                var stage = "RESTORE"
                try {
                    Log.i("JzxAlipayBinding", "stage=SDK_START")
                    // Failures while reading the SDK environment are reported as ENV_READ
                    stage = "ENV_READ"
                    val setEnv = Class.forName("com.alipay.sdk.app.EnvUtils")
                        .getMethod(
                        "setEnv", Class.forName(
                        "com.alipay.sdk.app.EnvUtils\$EnvEnum"))
                    // The current environment is saved so the finally block can put it back after
                    // the call.
                    val previousEnv = Class.forName("com.alipay.sdk.app.EnvUtils")
                        .getMethod("geEnv").invoke(null)
                    val onlineEnv = Class.forName(
                        "com.alipay.sdk.app.EnvUtils\$EnvEnum"
                    ).enumConstants.first { (it as Enum<*>).name == "ONLINE" }
                    stage = "RESTORE"
                    // If setEnv or the restore in finally throws, restored stays false. The slot
                    // then stays in ERROR and the caller gets RESTART_REQUIRED.
                    restored = false
                    setEnv.invoke(null, onlineEnv)
                    try {
                        val authTaskClass = Class.forName("com.alipay.sdk.app.AuthTask")
                        val authTask = authTaskClass
                            .getConstructor(
                            Activity::class.java).newInstance(activity)
                        @Suppress("UNCHECKED_CAST") val sdkResult = authTaskClass.getMethod(
                            "authV2", String::class.java, Boolean::class.java
                        ).invoke(authTask, authInfo, true) as? Map<String, Any?>
                        // 6001 maps to CANCELLED. 9000 gives AUTHORIZED only with result_code 200
                        // and a non-blank auth_code of at most 1024 characters. A non-Map result
                        // or any other status leaves UNAVAILABLE.
                        when (sdkResult?.get("resultStatus")?.toString()) {
                            "6001" -> result = "{\"status\":\"CANCELLED\"}"
                            "9000" -> {
                                val successUri = Uri.parse(
                                    "https://alipay.invalid/?${sdkResult?.get("result") ?: ""
                                    }")
                                val code = successUri.getQueryParameter("auth_code").orEmpty()
                                if (successUri.getQueryParameter("result_code") == "200"
								    && code.isNotBlank() && code.length <= 1024) {
                                    result = JSONObject()
                                        .put("status", "AUTHORIZED")
                                        .put("authCode", code).toString()
                                }
                            }
                        }
                    } finally {
                        setEnv.invoke(null, previousEnv); restored = true
                    }
                } catch (e: Exception) {
                    Log.w("JzxAlipayBinding", "stage=$stage error=${e.javaClass.simpleName}")
                }
                // The watchdog is cancelled on the main thread. If this id still owns the slot,
                // even as ERROR after a timeout, it is cleared when the environment was restored
                // and otherwise kept as ERROR.
                main.post {
                    main.removeCallbacks(watchdog)
                    synchronized(this@AlipayBindingBridge) {
                        if (operation == "AUTH:$id" || operation == "ERROR:$id")
                            operation = if (restored) "" else "ERROR:$id"
                    }
                    // Dropped if the watchdog already reported.
                    if (done.compareAndSet(false, true))
                        callback(if (restored) result
                                 else "{\"status\":\"RESTART_REQUIRED\"}")
                    Log.i("JzxAlipayBinding", "stage=SDK_END status=${
                        if (restored) JSONObject(result).optString("status")
                        else "RESTART_REQUIRED"}")
                }
            }.start()
        }
    }
}

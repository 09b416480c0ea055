/*
 * Routes notification commands from script code to LocalNotificationBridge and picks which Android
 * context it receives; a missing context produces a retryable JSON failure instead of a bridge
 * call.
 */
package uts.sdk.modules.jzxLocalNotifications

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback

val notificationCommand: (action: String, payload: String, callback: (result: String) -> Unit) -> Unit = { action, payload, callback ->
  val context = UTSAndroid.getAppContext()
  if (context == null) {
    callback("""{"ok":false,"permission":"unavailable","reason":"NO_CONTEXT","retryable":true}""")
  } else if (action == "request" || action == "settings") {
    // Permission requests and opening settings need a foreground activity
    val activity = UTSAndroid.getUniActivity()
    // For example, a request issued while no activity is in front yields NO_ACTIVITY, and the
    // caller may retry later.
    if (activity == null) {
      callback("""{"ok":false,"permission":"unavailable","reason":"NO_ACTIVITY","retryable":true}""")
    } else {
      LocalNotificationBridge.execute(activity, action, payload, callback)
    }
  } else {
    // All other actions run against the application context.
    LocalNotificationBridge.execute(context, action, payload, callback)
  }
}

fun notificationCommandByJs(action: String, payload: String, callback: UTSCallback) {
  if (callback.fnJS == null) {
    callback.fnJS = { result: String -> callback.invoke(result) }
  }
  @Suppress("UNCHECKED_CAST")
  notificationCommand(action, payload, callback.fnJS as (result: String) -> Unit)
}

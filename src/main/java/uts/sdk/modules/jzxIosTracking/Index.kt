/*
 * Exposes tracking-status and tracking-authorization queries to script code; both handlers here
 * answer at once with an unsupported status, and each entry point first turns its script callback
 * into a Kotlin function.
 */
package uts.sdk.modules.jzxIosTracking

import io.dcloud.uts.UTSCallback

val trackingStatus: (callback: (result: String) -> Unit) -> Unit = { callback -> callback("""{"status":"unsupported"}""") }
val authorizeTracking: (callback: (result: String) -> Unit) -> Unit = { callback -> callback("""{"status":"unsupported"}""") }

fun trackingStatusByJs(callback: UTSCallback) {
  // An existing wrapper is kept rather than replaced.
  if (callback.fnJS == null) {
    callback.fnJS = { result: String -> callback.invoke(result) }
  }
  @Suppress("UNCHECKED_CAST")
  trackingStatus(callback.fnJS as (result: String) -> Unit)
}

fun authorizeTrackingByJs(callback: UTSCallback) {
  if (callback.fnJS == null) {
    callback.fnJS = { result: String -> callback.invoke(result) }
  }
  @Suppress("UNCHECKED_CAST")
  authorizeTracking(callback.fnJS as (result: String) -> Unit)
}

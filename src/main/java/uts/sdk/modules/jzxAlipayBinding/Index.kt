/*
 * Exposes AlipayBindingBridge to scripts. The plain functions forward to the bridge, and the ByJs
 * variants adapt script callers to them. authorizeAlipayBinding reports UNAVAILABLE directly, on
 * the calling thread, when no activity exists instead of calling the bridge.
 */
package uts.sdk.modules.jzxAlipayBinding

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback

val authorizeAlipayBinding = fun(authInfo: String, callback: (String) -> Unit): Unit {
  val activity = UTSAndroid.getUniActivity()
  if (activity == null) callback("{\"status\":\"UNAVAILABLE\"}")
  else AlipayBindingBridge.authorize(activity, authInfo, callback)
}
val getAlipayBindingAuthorizationBusy = fun(): Boolean =
  AlipayBindingBridge.isBusy()
val beginAlipayPayment = fun(): String = AlipayBindingBridge.beginPayment()
val endAlipayPayment = fun(lease: String): Unit = AlipayBindingBridge.endPayment(lease)
fun authorizeAlipayBindingByJs(
  authInfo: String, callback: UTSCallback
) {
  // The wrapper is cached on the UTSCallback, so repeated calls with one callback reuse the same
  // function.
  if (callback.fnJS == null) {
    callback.fnJS = fun(result: String) { callback.invoke(result) }
  }
  authorizeAlipayBinding(authInfo, callback.fnJS as (String) -> Unit)
}
fun getAlipayBindingAuthorizationBusyByJs(): Boolean =
  getAlipayBindingAuthorizationBusy()
fun beginAlipayPaymentByJs(): String =
  beginAlipayPayment()
fun endAlipayPaymentByJs(lease: String) =
  endAlipayPayment(lease)

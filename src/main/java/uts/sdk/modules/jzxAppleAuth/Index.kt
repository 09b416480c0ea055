/*
 * Turns a script callback into a Kotlin function and passes it to an Apple sign-in handler, which
 * here always answers with an UNSUPPORTED failure.
 */
package uts.sdk.modules.jzxAppleAuth

import io.dcloud.uts.UTSCallback

typealias AppleAuthHandler = (nonce: String, state: String, callback: (result: String) -> Unit) -> Unit

val authorizeApple: AppleAuthHandler = { _, _, callback -> callback("""{"ok":false,"code":"UNSUPPORTED"}""") }

fun authorizeAppleByJs(nonce: String, state: String, callback: UTSCallback) {
  // The wrapper is built only while fnJS is null, so repeat calls reuse the stored function.
  if (callback.fnJS == null) {
    callback.fnJS = { result: String -> callback.invoke(result) }
  }
  @Suppress("UNCHECKED_CAST")
  authorizeApple(nonce, state, callback.fnJS as (result: String) -> Unit)
}

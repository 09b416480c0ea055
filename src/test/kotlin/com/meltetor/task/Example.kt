/*
 * Drives one call of each bridged module the way the JS side makes it, and prints every answer
 * without asserting anything. The host activity is started first because it is what gives the
 * modules their context and activity. Permissions are then granted so the network and notification
 * calls are not refused. Each callback made by print writes the call's name and its arguments
 * joined. The last step drains the main looper so that answers posted there are printed before the
 * test ends.
 */
package com.meltetor.task

import android.Manifest
import android.os.Looper
import io.dcloud.uts.UTSCallback
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import uts.sdk.modules.DCloudUniGetNetworkType.GetNetworkTypeOptionsJSONObject
import uts.sdk.modules.DCloudUniGetNetworkType.getNetworkTypeByJs
import uts.sdk.modules.jzxAlipayBinding.beginAlipayPaymentByJs
import uts.sdk.modules.jzxAppleAuth.authorizeAppleByJs
import uts.sdk.modules.jzxIosTracking.trackingStatusByJs
import uts.sdk.modules.jzxLocalNotifications.notificationCommandByJs
import uts.sdk.modules.startHost

/** The start: the host's part, then one call of each module as the JS side makes it. */
@RunWith(RobolectricTestRunner::class)
class Example {
    /**
     * Wraps a name in a JS-style callback; getNetworkType hands it a GetNetworkTypeSuccess, so
     * that line prints the data class's toString.
     */
    private fun print(name: String) = UTSCallback { println("$name -> ${it.joinToString()}") }

    @Test
    fun run() {
        val host = startHost().get()
        shadowOf(host.application).grantPermissions(
            Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.POST_NOTIFICATIONS)

        getNetworkTypeByJs(GetNetworkTypeOptionsJSONObject(success = print("getNetworkType")))
        notificationCommandByJs("bind", """{"account":"demo","environment":"release"}""", print("bind"))
        notificationCommandByJs("post", """{"title":"Task","body":"A task is due",
            "click":{"category":"TASK","account":"demo","environment":"release","messageId":"m1"}}""", print("post"))
        notificationCommandByJs("status", "{}", print("status"))
        authorizeAppleByJs("nonce", "state", print("authorizeApple"))
        trackingStatusByJs(print("trackingStatus"))
        // beginAlipayPayment answers through its return value rather than a callback, so its
        // result is printed directly.
        println("beginAlipayPayment -> ${beginAlipayPaymentByJs()}")
        shadowOf(Looper.getMainLooper()).idle()
    }
}

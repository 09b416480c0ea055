/*
 * Tests getting the network type and listening for network changes. networkType reads the answer
 * straight after the call, so the success callback must fire synchronously or the result is null.
 * The listener test checks that all three JS listeners share one registered system network
 * callback, which turns each availability or loss into a result for every listener. That callback
 * stays registered while any listener remains and is gone after offNetworkStatusChange is called
 * with null.
 */
package uts.sdk.modules

import android.Manifest.permission.ACCESS_NETWORK_STATE
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.telephony.TelephonyManager
import io.dcloud.uts.UTSCallback
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkInfo
import uts.sdk.modules.DCloudUniGetNetworkType.GetNetworkTypeOptionsJSONObject
import uts.sdk.modules.DCloudUniGetNetworkType.GetNetworkTypeSuccess
import uts.sdk.modules.DCloudUniGetNetworkType.OnNetworkStatusChangeCallbackResult
import uts.sdk.modules.DCloudUniGetNetworkType.getNetworkTypeByJs
import uts.sdk.modules.DCloudUniGetNetworkType.offNetworkStatusChangeByJs
import uts.sdk.modules.DCloudUniGetNetworkType.onNetworkStatusChangeByJs

@RunWith(RobolectricTestRunner::class)
class NetworkTypeTest {
    private val host = startHost().get()
    private val manager = shadowOf(host.getSystemService(ConnectivityManager::class.java))
    private val wifi = info(ConnectivityManager.TYPE_WIFI, 0)

    private fun info(type: Int, subtype: Int) =
        ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, subtype, true, NetworkInfo.State.CONNECTED)

    private fun networkType(): String? {
        var answer: String? = null
        getNetworkTypeByJs(GetNetworkTypeOptionsJSONObject(success = UTSCallback {
            answer = (it[0] as GetNetworkTypeSuccess).networkType
        }))
        return answer
    }

    @Before
    fun grant() {
        shadowOf(host.application).grantPermissions(ACCESS_NETWORK_STATE)
        // Passing null removes every listener, so no listener or system callback carries over
        // between tests.
        offNetworkStatusChangeByJs(null)
    }

    @Test
    fun networkTypeIsTheActiveNetworks() {
        manager.setActiveNetworkInfo(wifi)
        assertEquals("wifi", networkType())
        // Mobile subtypes map by generation: LTE gives 4g and HSPA gives 3g. Without the
        // network-state permission the answer is none.
        manager.setActiveNetworkInfo(info(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE))
        assertEquals("4g", networkType())
        manager.setActiveNetworkInfo(info(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_HSPA))
        assertEquals("3g", networkType())
        shadowOf(host.application).denyPermissions(ACCESS_NETWORK_STATE)
        assertEquals("none", networkType())
    }

    @Test
    fun listenersHearChangesUntilRemoved() {
        val heard = List(3) { mutableListOf<Any?>() }
        val listeners = heard.map { into -> UTSCallback { into += it[0] } }
        val handles = listeners.map { onNetworkStatusChangeByJs(it) }
        // Three listeners share one registered system callback.
        val system = manager.networkCallbacks.single()
        val network = ShadowNetwork.newInstance(7)
        // Registering network 7 with the wifi info lets onAvailable look up its type as wifi.
        manager.addNetwork(network, wifi)
        system.onAvailable(network)
        system.onLost(network)
        val changes = listOf(OnNetworkStatusChangeCallbackResult(true, "wifi"), OnNetworkStatusChangeCallbackResult(false, "none"))
        heard.forEach { assertEquals(changes, it) }

        // A listener can be removed by the handle its registration returned or by the callback
        // itself. Only the third listener hears the extra loss, as the sizes 2, 2, 3 show.
        offNetworkStatusChangeByJs(handles[0])
        offNetworkStatusChangeByJs(listeners[1])
        system.onLost(network)
        assertEquals(listOf(2, 2, 3), heard.map { it.size })
        assertEquals(setOf(system), manager.networkCallbacks)

        offNetworkStatusChangeByJs(null)
        assertEquals(emptySet<Any>(), manager.networkCallbacks)
    }
}

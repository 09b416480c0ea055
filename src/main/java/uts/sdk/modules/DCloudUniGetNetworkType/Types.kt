package uts.sdk.modules.DCloudUniGetNetworkType

import android.net.ConnectivityManager
import android.net.Network

import io.dcloud.uts.Map
import io.dcloud.uts.UTSCallback

data class GetNetworkTypeSuccess(var networkType: String)

data class OnNetworkStatusChangeCallbackResult(var isConnected: Boolean, var networkType: String)

class GetNetworkTypeOptions(
    var success: ((res: GetNetworkTypeSuccess) -> Unit)? = null,
    var fail: ((res: Any) -> Unit)? = null,
    var complete: ((res: Any) -> Unit)? = null
)

/** The options as the JS side hands them in. */
class GetNetworkTypeOptionsJSONObject(
    var success: UTSCallback? = null,
    var fail: UTSCallback? = null,
    var complete: UTSCallback? = null
)

/**
 * The one system callback that serves every listener in callbacks: an available network is told
 * with its type, a lost one as "none".
 */
class UniNetworkCallback(
    private val manager: ConnectivityManager,
    private val callbacks: Map<Number, (res: OnNetworkStatusChangeCallbackResult) -> Unit>
) : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
        tell(OnNetworkStatusChangeCallbackResult(true, getRealNetworkType(manager.getNetworkInfo(network))))
    }

    override fun onLost(network: Network) {
        tell(OnNetworkStatusChangeCallbackResult(false, "none"))
    }

    private fun tell(res: OnNetworkStatusChangeCallbackResult) {
        callbacks.forEach(fun(callback, _, _) { callback(res) })
    }

    fun unregister() {
        manager.unregisterNetworkCallback(this)
    }
}

/*
 * Reports the device's current connection kind and lets callers subscribe to connection changes.
 * getNetworkType reads the active network once, maps it through getRealNetworkType and
 * getRealTypeById to a label such as "wifi", "4g" or "none", and passes the same result to success
 * and then complete. onNetworkStatusChange stores listeners in StatusChangeCallbacks under
 * increasing numeric ids. The first listener added also creates and registers one shared
 * networkCallback with the system. offNetworkStatusChange removes listeners and, through
 * unregisterNetworkChange, drops that system callback once the map is empty. The ByJs functions
 * adapt script-side options and callbacks to these functions.
 */
package uts.sdk.modules.DCloudUniGetNetworkType

import android.content.Context
import android.net.ConnectivityManager
import android.net.ConnectivityManager.NetworkCallback
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.NetworkRequest
import android.os.Build
import android.telephony.TelephonyManager

import io.dcloud.uts.Map
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import io.dcloud.uts._uA
import io.dcloud.uts.inc
import io.dcloud.uts.numberEquals

/**
 * Shared system registration for all listeners; null means nothing is registered. It is created
 * lazily by onNetworkStatusChange and reset by unregisterNetworkChange.
 */
var networkCallback: UniNetworkCallback? = null;
val getNetworkType = fun(options: GetNetworkTypeOptions?): Unit {
	val manager = UTSAndroid.getAppContext()!!.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
	
	// On API 23 and above, a missing network-state permission or a missing activity still counts
	// as success but reports "none"; fail is not invoked anywhere in this function.
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
		val permission = _uA("android.permission.ACCESS_NETWORK_STATE")
		if (UTSAndroid.getUniActivity() == null || !UTSAndroid.checkSystemPermissionGranted(
				 UTSAndroid.getUniActivity()!!,
				permission
			)
		) {
			val res = GetNetworkTypeSuccess("none")
			options?.success?.invoke(res)
			options?.complete?.invoke(res)
			return
		}
	}
    // A null active network reaches getRealNetworkType and becomes "none".
    val info = manager.getActiveNetworkInfo();
    val res: GetNetworkTypeSuccess = GetNetworkTypeSuccess(getRealNetworkType(info))
    options?.success?.invoke(res)
    options?.complete?.invoke(res)
}
/**
 * Last id handed out. It is incremented before each registration, so ids start at 1, and it never
 * decreases, so removed ids are not reused.
 */
var callbackIndex: Number = 0;
/**
 * Maps listener id to listener. The same map instance is passed to UniNetworkCallback, so later
 * set and delete calls act on the map it holds.
 */
var StatusChangeCallbacks: Map<Number, (res: OnNetworkStatusChangeCallbackResult) -> Unit> = Map<Number, (res: OnNetworkStatusChangeCallbackResult) -> Unit>();
val onNetworkStatusChange = fun(callback: (res: OnNetworkStatusChangeCallbackResult) -> Unit): Number {
    // The non-null assertion throws if no activity is available.
    val activity = UTSAndroid.getUniActivity()!!
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        val permission = _uA("android.permission.ACCESS_NETWORK_STATE")
        // Without permission, the listener gets one immediate result with connected false and type
        // "unknown" and is not stored. The current callbackIndex is returned: 0 before any
        // registration, otherwise the id of the last stored listener.
        if (!UTSAndroid.checkSystemPermissionGranted(activity, permission)) {
            callback(
                OnNetworkStatusChangeCallbackResult(
                    false,
                    "unknown"
                )
            )
            return callbackIndex
        }
    }
    // Incremented before use: the first listener gets id 1, the second id 2.
    callbackIndex++;
    // Only the first listener registers with the system; later ones just join the map.
    if (networkCallback == null) {
        val manager = UTSAndroid.getAppContext()!!.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        networkCallback = UniNetworkCallback(manager, StatusChangeCallbacks)
        // API 24 and above follows the default network; older versions use a request for
        // internet-capable Wi-Fi or cellular networks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            manager.registerDefaultNetworkCallback(networkCallback as NetworkCallback);
        } else {
            val request = NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                .build();
            manager.registerNetworkCallback(request, networkCallback as NetworkCallback);
        }
    }
    // The returned id is the map key that offNetworkStatusChange needs to remove this listener.
    StatusChangeCallbacks.set(callbackIndex, callback);
    return callbackIndex;
};
/**
 * Accepts null (remove all), a number (remove that id) or a function (remove every entry holding
 * that same function); other types are ignored. In each case the system callback is dropped only
 * if the map ends up empty.
 */
val offNetworkStatusChange = fun(callback: Any?) {
    if (callback == null) {
        StatusChangeCallbacks.clear();
        unregisterNetworkChange();
    } else if (UTSAndroid.`typeof`(callback) == "number") {
        StatusChangeCallbacks.delete(callback as Number);
        unregisterNetworkChange();
    } else if (UTSAndroid.`typeof`(callback) == "function") {
        StatusChangeCallbacks.forEach(fun(_item: (res: OnNetworkStatusChangeCallbackResult) -> Unit, key: Number, _map: Map<Number, (res: OnNetworkStatusChangeCallbackResult) -> Unit>) {
            if (callback == _item) {
                StatusChangeCallbacks.delete(key);
                unregisterNetworkChange();
            }
        });
    }
};
/**
 * Wi-Fi gives "wifi" and mobile is refined by subtype. A null network gives "none", and any other
 * type, such as Ethernet, stays "unknown".
 */
fun getRealNetworkType(activeNetworkInfo: NetworkInfo?): String {
    var realNetworkType: String = "unknown";
    if (activeNetworkInfo != null) {
        if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            realNetworkType = "wifi";
        } else if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
            realNetworkType = getRealTypeById(activeNetworkInfo.getSubtype());
        }
    } else {
        realNetworkType = "none";
    }
    return realNetworkType;
}

/**
 * Example: NETWORK_TYPE_LTE gives "4g", NETWORK_TYPE_HSPA gives "3g", and an unlisted subtype such
 * as NETWORK_TYPE_UNKNOWN gives "unknown".
 */
fun getRealTypeById(subtype: Number): String {
    var realNetworkType = "unknown";
    if (numberEquals(subtype, TelephonyManager.NETWORK_TYPE_CDMA) ||
        numberEquals(subtype, TelephonyManager.NETWORK_TYPE_EDGE) ||
        numberEquals(subtype, TelephonyManager.NETWORK_TYPE_GPRS) ||
        numberEquals(subtype, TelephonyManager.NETWORK_TYPE_1xRTT) ||
        numberEquals(subtype, TelephonyManager.NETWORK_TYPE_IDEN)
    ) {
        realNetworkType = "2g";
    } else if (numberEquals(subtype, TelephonyManager.NETWORK_TYPE_EVDO_0) ||
            numberEquals(subtype, TelephonyManager.NETWORK_TYPE_EVDO_A) ||
            numberEquals(subtype, TelephonyManager.NETWORK_TYPE_EVDO_B) ||
            numberEquals(subtype, TelephonyManager.NETWORK_TYPE_EHRPD) ||
            numberEquals(subtype, TelephonyManager.NETWORK_TYPE_HSDPA) ||
            numberEquals(subtype, TelephonyManager.NETWORK_TYPE_UMTS) ||
            numberEquals(subtype, TelephonyManager.NETWORK_TYPE_TD_SCDMA) ||
            numberEquals(subtype, TelephonyManager.NETWORK_TYPE_IWLAN) ||
            numberEquals(subtype, TelephonyManager.NETWORK_TYPE_HSUPA) ||
            numberEquals(subtype, TelephonyManager.NETWORK_TYPE_HSPA) ||
            numberEquals(subtype, TelephonyManager.NETWORK_TYPE_HSPAP)
    ) {
        realNetworkType = "3g";
    } else if (numberEquals(subtype, TelephonyManager.NETWORK_TYPE_LTE)) {
        realNetworkType = "4g";
    } else if (numberEquals(subtype, TelephonyManager.NETWORK_TYPE_NR)) {
        realNetworkType = "5g";
    } else {
        realNetworkType = "unknown";
    }
    return realNetworkType;
}
/**
 * Called after every removal. It does nothing while any listener remains; otherwise it unregisters
 * and resets networkCallback, so the next onNetworkStatusChange registers again.
 */
fun unregisterNetworkChange() {
    if (StatusChangeCallbacks.size == 0) {
        if (networkCallback != null) {
			(networkCallback as UniNetworkCallback).unregister()
        }
        networkCallback = null;
    }
}
/**
 * getNetworkType
 * 获取当前网络类型
 */
 fun getNetworkTypeByJs(options: GetNetworkTypeOptionsJSONObject) {
    // Each native lambda forwards to the matching script handler only if the script supplied one.
    return getNetworkType(GetNetworkTypeOptions({
        options.success?.invoke(it);
    }, {
        options.fail?.invoke(it);
    }, {
        options.complete?.invoke(it);
    }));
}
/**
 * onNetworkStatusChange
 * 监听网络状态变化
 */
 fun onNetworkStatusChangeByJs(listener: UTSCallback): Number {
    // The wrapper is cached on the UTSCallback so the same listener always maps to the same
    // function, which the function branch of offNetworkStatusChange compares against.
    if (listener.fnJS == null) {
        listener.fnJS = fun(res: OnNetworkStatusChangeCallbackResult) {
            listener.invoke(res);
        };
    }
    return onNetworkStatusChange(listener.fnJS as (res: OnNetworkStatusChangeCallbackResult) -> Unit);
}
/**
 * offNetworkStatusChange
 * 取消监听网络状态变化
 */
 fun offNetworkStatusChangeByJs(listener: Any?) {
    // A callback is stored as its cached wrapper, so that is what removal looks for.
    offNetworkStatusChange((listener as? UTSCallback)?.fnJS ?: listener);
}

// Stand-in for the Alipay SDK's AuthTask (a sign-in service, not rebuilt): it plays the Alipay
// app's user, who approves by default, or cancels while userCancels is set.
package com.alipay.sdk.app

import android.app.Activity
import java.util.UUID

class AuthTask(activity: Activity) {
    fun authV2(authInfo: String, isShowLoading: Boolean): Map<String, String> =
        if (userCancels) mapOf("resultStatus" to "6001", "result" to "")
        else mapOf("resultStatus" to "9000",
            "result" to "result_code=200&auth_code=${UUID.randomUUID().toString().replace("-", "")}")

    companion object {
        @JvmField var userCancels = false
    }
}

// Stand-in for the Alipay SDK's EnvUtils (a sign-in service, not rebuilt): it only keeps the
// SDK environment that AlipayBindingBridge reads, sets and restores by reflection.
package com.alipay.sdk.app

object EnvUtils {
    enum class EnvEnum { ONLINE, SANDBOX }

    private var env = EnvEnum.ONLINE

    @JvmStatic fun geEnv(): EnvEnum = env

    @JvmStatic fun setEnv(value: EnvEnum) {
        env = value
    }
}

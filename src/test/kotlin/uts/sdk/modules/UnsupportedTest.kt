/*
 * On Android, Apple authorization and tracking are not available: each call answers at once with a
 * fixed JSON string, so no host or looper is needed.
 */
package uts.sdk.modules

import io.dcloud.uts.UTSCallback
import org.junit.Assert.assertEquals
import org.junit.Test
import uts.sdk.modules.jzxAppleAuth.authorizeAppleByJs
import uts.sdk.modules.jzxIosTracking.authorizeTrackingByJs
import uts.sdk.modules.jzxIosTracking.trackingStatusByJs

class UnsupportedTest {
    /**
     * Collects the first argument of every answer, in call order.
     */
    private val answers = mutableListOf<Any?>()
    private fun js() = UTSCallback { answers += it[0] }

    @Test
    fun appleAuthorizationIsUnsupported() {
        authorizeAppleByJs("nonce", "state", js())
        assertEquals(listOf("""{"ok":false,"code":"UNSUPPORTED"}"""), answers)
    }

    @Test
    fun trackingIsUnsupported() {
        trackingStatusByJs(js())
        authorizeTrackingByJs(js())
        assertEquals(List(2) { """{"status":"unsupported"}""" }, answers)
    }
}

/*
 * Checks the Alipay binding bridge. An approved authorization answers AUTHORIZED with an auth
 * code. A cancel, or a request with the wrong scope, is not authorized. Only one authorization may
 * be in flight at a time. A held payment lease keeps authorization out until that same lease is
 * ended. authorize starts a request and returns a function that later pumps the main looper for
 * the JSON answer, so a test can hold one request open while it starts another.
 */
package uts.sdk.modules

import com.alipay.sdk.app.AuthTask
import com.alipay.sdk.app.EnvUtils
import io.dcloud.uts.UTSCallback
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uts.sdk.modules.jzxAlipayBinding.authorizeAlipayBindingByJs
import uts.sdk.modules.jzxAlipayBinding.beginAlipayPaymentByJs
import uts.sdk.modules.jzxAlipayBinding.endAlipayPaymentByJs
import uts.sdk.modules.jzxAlipayBinding.getAlipayBindingAuthorizationBusyByJs

@RunWith(RobolectricTestRunner::class)
class AlipayBindingTest {
    private val authInfo = "app_id=1&scope=id_verify&method=alipay.open.auth.sdk.code.get"

    /**
     * JUnit builds a new instance for each test, so each test gets a started host. userCancels is
     * a static flag, so it is cleared here in case an earlier test left it set.
     */
    init {
        startHost()
        AuthTask.userCancels = false
    }

    /** Starts an authorization; the answer is awaited when asked for. */
    private fun authorize(info: String = authInfo): () -> JSONObject {
        var answer: String? = null
        authorizeAlipayBindingByJs(info, UTSCallback { answer = it[0] as String })
        // Until this is called nothing waits, so the authorization stays in flight; calling it
        // runs the main looper until the callback has stored its answer.
        return { JSONObject(awaitAnswer { answer }) }
    }

    @Test
    fun approvalAnswersTheAuthCodeAndRestoresTheEnvironment() {
        // The SDK environment set before the call must still be in place after the authorization
        // ends.
        EnvUtils.setEnv(EnvUtils.EnvEnum.SANDBOX)
        val answer = authorize()()
        assertEquals("AUTHORIZED", answer.getString("status"))
        assertTrue(answer.getString("authCode").isNotBlank())
        assertEquals(EnvUtils.EnvEnum.SANDBOX, EnvUtils.geEnv())
    }

    @Test
    fun cancelAndWrongScopeAreNotAuthorized() {
        AuthTask.userCancels = true
        assertEquals("CANCELLED", authorize()().getString("status"))
        // This request's scope is auth_user rather than id_verify, and the bridge answers it as
        // UNAVAILABLE.
        assertEquals("UNAVAILABLE", authorize("scope=auth_user&method=alipay.open.auth.sdk.code.get")().getString("status"))
    }

    @Test
    fun oneAuthorizationRunsAtATime() {
        val first = authorize()
        // Busy stays true while the first answer is unread. The second request is refused at once,
        // and busy drops only after the first completes.
        assertTrue(getAlipayBindingAuthorizationBusyByJs())
        assertEquals("BUSY", authorize()().getString("status"))
        assertEquals("AUTHORIZED", first().getString("status"))
        assertFalse(getAlipayBindingAuthorizationBusyByJs())
    }

    @Test
    fun aPaymentLeaseKeepsAuthorizationOut() {
        val lease = beginAlipayPaymentByJs()
        assertNotEquals("", lease)
        // A second lease is refused while one is held, and ending a lease that was never handed
        // out leaves the real one in force.
        assertEquals("", beginAlipayPaymentByJs())
        assertEquals("BUSY", authorize()().getString("status"))
        endAlipayPaymentByJs("another lease")
        assertEquals("", beginAlipayPaymentByJs())
        endAlipayPaymentByJs(lease)
        assertEquals("AUTHORIZED", authorize()().getString("status"))
    }
}

/*
 * Tests the local notifications bridge through its single entry point, notificationCommandByJs.
 * That entry point takes an action name and a JSON payload and answers with one JSON string.
 * command runs an action and drains the main looper, so an answer posted there arrives before
 * command returns; actions that wait on the user, such as request, answer later. The tests cover
 * status and the permission request, the refusals of post, clearing, the settings screen, and a
 * tap handed over once through listen and takeClick.
 */
package uts.sdk.modules

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.pm.PackageManager
import android.os.Looper
import io.dcloud.uts.UTSCallback
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import uts.sdk.modules.jzxLocalNotifications.LocalNotificationActivity
import uts.sdk.modules.jzxLocalNotifications.notificationCommandByJs

@RunWith(RobolectricTestRunner::class)
class LocalNotificationsTest {
    private val controller = startHost()
    private val host = controller.get()
    private val manager = host.getSystemService(NotificationManager::class.java)!!
    private val notifications = shadowOf(manager)

    init {
        // Each test starts with reset, which drops the binding and any pending tap, as the last
        // test shows.
        command("reset")
    }

    /** Runs one action as the JS side does; null while its answer is still to come. */
    private fun command(action: String, payload: String = "{}", callback: UTSCallback? = null): JSONObject? {
        val answers = mutableListOf<String>()
        notificationCommandByJs(action, payload, callback ?: UTSCallback { answers += it[0] as String })
        shadowOf(Looper.getMainLooper()).idle()
        // singleOrNull gives null both when no answer has come yet and when a caller-supplied
        // callback took the answer.
        return answers.singleOrNull()?.let { JSONObject(it) }
    }

    private fun reason(answer: JSONObject?) = answer!!.getString("reason")

    private fun post(category: String, account: String = "u1") = command("post",
        """{"title":"T $category","body":"B $category","click":{"category":"$category","account":"$account","environment":"prod","messageId":"m1"}}""")

    private fun bindAndGrant() {
        command("bind", """{"account":"u1","environment":"prod"}""")
        shadowOf(host.application).grantPermissions(POST_NOTIFICATIONS)
    }

    @Test
    fun statusAndRequest() {
        // A channel with the id jzx.local.CHAT at importance none is reported as the blocked
        // category CHAT. Permission is still ungranted, which status reports as notDetermined.
        manager.createNotificationChannel(NotificationChannel("jzx.local.CHAT", "chat", NotificationManager.IMPORTANCE_NONE))
        assertEquals("""{"permission":"notDetermined","blockedCategories":["CHAT"]}""", command("status").toString())

        var answers = 0
        assertNull(command("request", callback = UTSCallback { answers++ }))
        val prompt = shadowOf(host).nextStartedActivity
        assertTrue(prompt.getBooleanExtra("requestPermission", false))
        // The prompt is the module's LocalNotificationActivity with requestPermission set; it is
        // built here so it can receive the permission result.
        val activity = Robolectric.buildActivity(LocalNotificationActivity::class.java, prompt).setup().get()
        shadowOf(host.application).grantPermissions(POST_NOTIFICATIONS)
        // Delivering the permission result twice must still give only one answer.
        repeat(2) { activity.onRequestPermissionsResult(8311, arrayOf(POST_NOTIFICATIONS), intArrayOf(PackageManager.PERMISSION_GRANTED)) }
        assertEquals(1, answers)
        assertEquals("authorized", command("status")!!.getString("permission"))

        // With the host destroyed there is no activity to prompt from, so request answers
        // NO_ACTIVITY.
        controller.destroy()
        assertEquals("NO_ACTIVITY", reason(command("request")))
    }

    @Test
    fun postRefusalsThenOneNotificationPerCategory() {
        // Each refusal is met in turn: no binding, an unknown category, a click account that
        // differs from the bound one, then missing permission. The category and account refusals
        // come even while permission is still denied.
        assertEquals("NOT_BOUND", reason(post("TASK")))
        command("bind", """{"account":"u1","environment":"prod"}""")
        assertEquals("INVALID_CATEGORY", reason(post("OTHER")))
        assertEquals("SCOPE_MISMATCH", reason(post("TASK", "u2")))
        assertEquals("PERMISSION_DENIED", reason(post("TASK")))
        shadowOf(host.application).grantPermissions(POST_NOTIFICATIONS)
        assertTrue(post("TASK")!!.getBoolean("ok"))
        // A posted notification lands on the channel jzx.local.TASK with id 1.
        val extras = notifications.getNotification("jzx.local.TASK", 1).extras
        assertEquals("T TASK", extras.getString(Notification.EXTRA_TITLE))
        assertEquals("B TASK", extras.getString(Notification.EXTRA_TEXT))
    }

    @Test
    fun clearAndSettings() {
        bindAndGrant()
        post("TASK"); post("WALLET")
        // Clearing one category leaves the WALLET notification, and clearing with an empty payload
        // removes all.
        command("clear", """{"category":"TASK"}""")
        assertEquals(1, notifications.size())
        command("clear")
        assertEquals(0, notifications.size())

        command("settings")
        val settings = shadowOf(host).nextStartedActivity
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", settings.action)
        // The settings intent names this app's package.
        assertEquals("com.meltetor.task", settings.getStringExtra("android.provider.extra.APP_PACKAGE"))
    }

    /** Posts to TASK, then the user taps the notification. */
    private fun tap() {
        post("TASK")
        val sent = notifications.getNotification("jzx.local.TASK", 1).contentIntent
        // The content intent's saved Intent is replayed into LocalNotificationActivity, as a tap
        // would launch it.
        Robolectric.buildActivity(LocalNotificationActivity::class.java, shadowOf(sent).savedIntent).setup()
    }

    @Test
    fun aTapIsTakenOnceAndResetDropsIt() {
        bindAndGrant()
        val clicks = mutableListOf<Any?>()
        command("listen", callback = UTSCallback { clicks += it[0] })
        tap()
        // The listener only hears that a click happened; the details come from takeClick.
        assertEquals(listOf("""{"event":"click"}"""), clicks)
        assertEquals("m1", command("takeClick")!!.getJSONObject("click").getString("messageId"))
        // takeClick hands the click over once, and a second call gets a null click.
        assertTrue(command("takeClick")!!.isNull("click"))

        tap()
        // A reset after a tap drops both the pending click and the binding, and an unknown action
        // answers UNSUPPORTED_ACTION.
        command("reset")
        assertTrue(command("takeClick")!!.isNull("click"))
        assertEquals("NOT_BOUND", reason(post("TASK")))
        assertEquals("UNSUPPORTED_ACTION", reason(command("snooze")))
    }
}

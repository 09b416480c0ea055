/*
 * Turns string-named actions with JSON payloads into Android notification work, answering each
 * through a callback with a JSON string. `execute` moves every action onto the main thread, parses
 * the payload and dispatches on the action name, so the shared state is only touched there: the
 * click listener, the bound account and environment, per-category alert times, the cached large
 * icon and the pending permission callback. Posting only succeeds after "bind" has set a scope
 * that the click data matches. Notification taps are stored by `receiveClick` and handed out once
 * through "takeClick".
 */
package uts.sdk.modules.jzxLocalNotifications

import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject

object LocalNotificationBridge {
    /**
     * Keys are the only accepted category codes and values are channel display names; the linked
     * map keeps insertion order for channel creation and for `blockedCategories`. Each channel id
     * is `prefix` plus the key, e.g. "jzx.local.TASK".
     */
    private val categories = linkedMapOf(
        "TASK" to "任务进度",
        "MERCHANT" to "商家待办",
        "WALLET" to "收益与提现",
        "CHAT" to "聊天与客服",
        "ACCOUNT" to "账号与服务",
        "ANNOUNCEMENT" to "活动与公告"
    )
    private const val prefix = "jzx.local."
    private const val tag = "JzxNotifications"
    private const val permission = "android.permission.POST_NOTIFICATIONS"
    /**
     * Set by "listen"; it only ever receives a fixed click event with no payload, so the receiver
     * must call "takeClick" to read the data.
     */
    private var listener: ((String) -> Unit)? = null
    /**
     * An empty value means no account is bound, and "post" fails with NOT_BOUND.
     */
    private var activeAccount = ""
    private var activeEnvironment = ""
    /**
     * Category to the time in milliseconds of the last post that was allowed to sound or vibrate.
     */
    private val alertedAt = mutableMapOf<String, Long>()
    private var appIcon: Bitmap? = null

    /**
     * While this is non-null, a new "request" does not launch another prompt and answers with the
     * current status instead.
     */
    var permissionCallback: ((String) -> Unit)? = null
    private fun manager(c: Context) =
        c.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    private fun prefs(c: Context) =
        c.getSharedPreferences("jzx.local.notifications", Context.MODE_PRIVATE)

    /**
     * Replaces any character outside letters, digits and `_.:-` with an underscore and keeps at
     * most 80 characters, e.g. "a b@c" becomes "a_b_c".
     */
    private fun logValue(value: String): String =
        value.replace(Regex("[^A-Za-z0-9_.:-]"), "_").take(80)
	
	/**
	 * The reply always reports permission "unavailable", whatever the reason; the message id and
	 * category are logged only when `data` carries a "click" object, otherwise empty.
	 */
	private fun fail(action: String, reason: String, retryable: Boolean, callback: (String) -> Unit, data: JSONObject? = null) {
	    val click = data?.optJSONObject("click")
	    Log.w(tag, "action=${logValue(action)} reason=$reason messageId=${logValue(click?.optString("messageId") ?: "")} category=${logValue(click?.optString("category") ?: "")}")
        callback(JSONObject().put("ok", false).put("permission", "unavailable")
		.put("reason", reason).put("retryable", retryable).toString())
    }

	private fun notificationAppIcon(c: Context): Bitmap {
	    appIcon?.let { return it }
	    // 64 dp in pixels, clamped to 64..256: density 3.0 gives 192, 4.5 gives 288 and is cut to
	    // 256, and 0.75 gives 48 and is raised to 64.
	    val size = (64 * c.resources.displayMetrics.density).toInt().coerceIn(64, 256)
	    val drawable = c.packageManager.getApplicationIcon(c.packageName)
	    val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
	    drawable.setBounds(0, 0, size, size)
	    drawable.draw(Canvas(bitmap))
	    appIcon = bitmap
	    return bitmap
	}

    /**
     * On API 33+ the runtime permission decides, on 24–32 the app-level switch decides, and older
     * devices count as granted. "notDetermined" is only reported on 33+ when not granted and
     * "request" has never set "asked". A category whose channel does not exist yet is not listed
     * as blocked.
     */
    fun status(c: Context): String {
        val granted = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            c.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) manager(c).areNotificationsEnabled() else true
        val text = when {
            granted -> "authorized"
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !prefs(c).getBoolean("asked", false) -> "notDetermined"
            else -> "denied"
        }
        val blocked = JSONArray()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) for (category in categories.keys) {
            val channel = manager(c).getNotificationChannel("$prefix$category")
            if (channel?.importance == NotificationManager.IMPORTANCE_NONE) blocked.put(category)
        }
        return JSONObject().put("permission", text).put("blockedCategories", blocked).toString()
    }

    /**
     * Runs on every request and post; creating a channel with an existing id is allowed and does
     * not override an importance the user has changed.
     */
    private fun channels(c: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        for ((id, name) in categories) {
            val channel = NotificationChannel("$prefix$id", name, NotificationManager.IMPORTANCE_DEFAULT)
            channel.description = "${name}消息提醒"
            channel.enableVibration(true)
            channel.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
            manager(c).createNotificationChannel(channel)
        }
    }
    /**
     * A payload that is not valid JSON is dropped silently; a valid one overwrites any earlier
     * unread click.
     */
    fun receiveClick(c: Context, payload: String) {
        try { JSONObject(payload); prefs(c).edit().putString("pendingClick", payload).apply()
            listener?.invoke("{\"event\":\"click\"}") } catch (_: Exception) {}
    }

    fun execute(context: Context, action: String, payload: String, callback: (String) -> Unit) {
        val appContext = context.applicationContext
        // The callback therefore runs later on the main thread, never before `execute` returns.
        Handler(Looper.getMainLooper()).post {
            try {
                // Every action needs a valid JSON payload, even one that ignores it; otherwise the
                // reply is NATIVE_EXCEPTION.
                val data = JSONObject(payload)
                when (action) {
                    "listen" -> listener = callback
                    "bind" -> {
                        activeAccount = data.optString("account")
                        activeEnvironment = data.optString("environment")
                        Log.i(tag, "action=bind account=${logValue(activeAccount)} result=accepted")
                        callback("{\"ok\":true}")
                    }
                    "status" -> callback(status(appContext))
					"request" -> {
					    // Uses the original context, since the application context is never an
					    // Activity.
					    val activity = context as? Activity ?: return@post fail(action, "NO_ACTIVITY", true, callback)
					    // Below API 33 or when already granted, there is nothing to ask; channels
					    // are created and the status is returned.
					    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
					        channels(appContext); return@post callback(status(appContext))
					    }
					    prefs(appContext).edit().putBoolean("asked", true).apply()
					    channels(appContext)
					    // For apps targeting below 33 no permission screen is launched here; the
					    // reply is the status at this moment.
					    if (activity.applicationInfo.targetSdkVersion < Build.VERSION_CODES.TIRAMISU) {
					        return@post callback(status(appContext))
					    }
					    if (permissionCallback != null) return@post callback(status(appContext))
					    // Kept until that screen reports back, so only one request is outstanding.
					    permissionCallback = callback
					    activity.startActivity(Intent(activity, LocalNotificationActivity::class.java)
					        .putExtra("requestPermission", true))
					}
                    "post" -> {
						val click = data.getJSONObject("click")
						val category = click.getString("category")
						// Checks run in this order: category, binding, scope, permission, then
						// channel state; the first failure decides the reason.
						if (!categories.containsKey(category)) return@post fail(action, "INVALID_CATEGORY", false, callback, data)
						if (activeAccount.isEmpty()) return@post fail(action, "NOT_BOUND", true, callback, data)
						// A missing account or environment in the click reads as "" and fails to
						// match a bound non-empty account.
						if (click.optString("account") != activeAccount ||
						    click.optString("environment") != activeEnvironment) return@post fail(action, "SCOPE_MISMATCH", true, callback, data)
						val snapshot = JSONObject(status(appContext))
						if (snapshot.optString("permission") != "authorized") return@post fail(action, "PERMISSION_DENIED", false, callback, data)
					    channels(appContext)
					    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager(appContext)
					            .getNotificationChannel("$prefix$category")?.importance == NotificationManager.IMPORTANCE_NONE) {
					        return@post fail(action, "CHANNEL_BLOCKED", false, callback, data)
					    }
					    val intent = Intent(appContext, LocalNotificationActivity::class.java)
                            .putExtra("notificationClick", click.toString())
                        val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                            (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0)
                        // The request code comes from the category, and FLAG_UPDATE_CURRENT swaps
                        // in the newest click extra, so each category has a single tap target for
                        // its latest post.
                        val pending = PendingIntent.getActivity(appContext, category.hashCode(), intent, flags)
                        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Notification.Builder(appContext, "$prefix$category")
                        else Notification.Builder(appContext)

					    // `getIdentifier` yields 0 when the drawable is absent, which selects the
					    // system info icon.
					    val smallIconId = appContext.resources.getIdentifier(
					        "jzx_notification_small", "drawable", appContext.packageName
					    )
                        builder.setSmallIcon(if (smallIconId == 0) android.R.drawable.ic_dialog_info else smallIconId)
						    .setLargeIcon(notificationAppIcon(appContext))
                            .setContentTitle(data.optString("title"))
                            .setContentText(data.optString("body"))
                            .setStyle(Notification.BigTextStyle().bigText(data.optString("body")))
							.setAutoCancel(true).setContentIntent(pending).setVisibility(Notification.VISIBILITY_PRIVATE)
                            .setCategory(Notification.CATEGORY_MESSAGE).setGroup("$prefix$category")
						// Only sound/vibrate once per category within 30 seconds
						val now = System.currentTimeMillis()
						// With no entry the default 0 makes the gap huge, so the first post
						// alerts. The window counts from the last audible post: alert at 100000
						// ms, post at 120000 ms is quiet and does not move the timestamp.
						val quiet = now - (alertedAt[category] ?: 0L) < 30_000
						builder.setOnlyAlertOnce(quiet)
						// Before API 26 there is no channel, so sound and vibration come from the
						// defaults set here.
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O && !quiet) builder.setDefaults(Notification.DEFAULT_ALL)
                        // Tag plus fixed id 1 means a new post in a category replaces the previous
                        // one.
                        manager(appContext).notify("$prefix$category", 1, builder.build())
						if (!quiet) alertedAt[category] = now
					    Log.i(tag, "action=post messageId=${logValue(click.optString("messageId"))} category=$category result=accepted")
						callback("{\"ok\":true}")
                    }
					"clear"->{
					    val selected=data.optString("category")
					    // An empty category clears every category; an unknown one clears nothing
					    // but still answers ok.
					    categories.keys.filter{selected.isEmpty()||it==selected}.forEach{manager(appContext).cancel("$prefix$it",1)}
					    callback("{\"ok\":true}")
					}
                    "settings" -> {
                        val activity = context as? Activity ?: return@post fail(action, "NO_ACTIVITY", true, callback)
                        val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Intent("android.settings.APP_NOTIFICATION_SETTINGS")
                            .putExtra("android.provider.extra.APP_PACKAGE", activity.packageName)
                        else Intent("android.settings.APPLICATION_DETAILS_SETTINGS",
                            Uri.parse("package:${activity.packageName}"))
                        activity.startActivity(intent)
						callback("{\"ok\":true}")
                    }
                    "takeClick" -> {
                        val saved = prefs(appContext).getString("pendingClick", null)
                        prefs(appContext).edit().remove("pendingClick").apply()
                        // The stored click is removed on read, so a second call answers with a
                        // null click.
                        callback(JSONObject().put("click", if (saved == null) JSONObject.NULL else JSONObject(saved)).toString())
                    }
                    "reset" -> {
                        val selected = data.optString("category")
                        categories.keys.filter { selected.isEmpty() || it == selected }.forEach { manager(appContext).cancel("$prefix$it", 1) }
                        // Unlike "clear", this also unbinds the scope, restarts alert windows and
                        // drops the pending click; the listener and permission callback stay set.
                        activeAccount = ""; activeEnvironment = ""; alertedAt.clear()
						prefs(appContext).edit().remove("pendingClick").apply(); callback("{\"ok\":true}")
					}
					else -> fail(action, "UNSUPPORTED_ACTION", false, callback)
                }
            } catch (_: Exception) { fail(action, "NATIVE_EXCEPTION", true, callback) }
        }
    }
}

/*
 * A short-lived activity that either requests the notification permission or handles a
 * notification tap, then closes. Permission results are delivered through the callback stored on
 * LocalNotificationBridge.
 */
package uts.sdk.modules.jzxLocalNotifications

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle

class LocalNotificationActivity : Activity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    if (intent.getBooleanExtra("requestPermission", false)) {
      // Below Android 13 no runtime request is made, so control falls through to the click and
      // launch handling below.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        requestPermissions(arrayOf(android.Manifest.permission.POST_NOTIFICATIONS), 8311)
        return
      }
    }
    val clickPayload = intent.getStringExtra("notificationClick")
    if (clickPayload != null) {
      LocalNotificationBridge.receiveClick(this, clickPayload)
    }
    packageManager.getLaunchIntentForPackage(packageName)?.also { launchIntent ->
      launchIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
      startActivity(launchIntent)
    }
    finish()
  }

  override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    if (requestCode == 8311) {
      val callback = LocalNotificationBridge.permissionCallback
      if (callback != null) callback(LocalNotificationBridge.status(this))
      // Cleared so the same callback is not invoked again by a later result.
      LocalNotificationBridge.permissionCallback = null
      finish()
    }
  }
}

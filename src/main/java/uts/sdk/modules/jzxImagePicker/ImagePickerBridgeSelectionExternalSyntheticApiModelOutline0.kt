/*
 * Static wrappers that build a Notification.Builder or NotificationChannel and pass a permission
 * request to LocalNotificationActivity.requestPermissions. The overloads of m differ only by their
 * parameter lists, and the bodies of the parameterless m and of m1 are empty.
 */
package uts.sdk.modules.jzxImagePicker

import android.app.Notification
import android.app.NotificationChannel
import android.content.Context
import uts.sdk.modules.jzxLocalNotifications.LocalNotificationActivity

object ImagePickerBridgeSelectionExternalSyntheticApiModelOutline0 {
    @JvmStatic
    fun m(context: Context, channelId: String): Notification.Builder {
        return Notification.Builder(context, channelId)
    }

    @JvmStatic
    fun m(id: String, name: CharSequence, importance: Int): NotificationChannel {
        return NotificationChannel(id, name, importance)
    }

    @JvmStatic
    fun m() {
    }

    @JvmStatic
    fun m(activity: LocalNotificationActivity, permissions: Array<String>, requestCode: Int) {
        activity.requestPermissions(permissions, requestCode)
    }

    @JvmStatic
    fun m1() {
    }
}

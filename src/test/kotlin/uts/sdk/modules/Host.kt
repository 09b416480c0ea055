package uts.sdk.modules

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import io.dcloud.uts.HostActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Starts the host as the uni-app runtime does, on a device that knows the app's icon. */
fun startHost(): ActivityController<HostActivity> {
    val controller = Robolectric.buildActivity(HostActivity::class.java).setup()
    val app = controller.get().application
    shadowOf(app.packageManager).setApplicationIcon(app.packageName, ColorDrawable(Color.BLUE))
    return controller
}

/** Runs the main looper until answer() gives a value, as the JS side waits for its callback. */
fun <T> awaitAnswer(answer: () -> T?): T {
    val deadline = System.currentTimeMillis() + 10_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        answer()?.let { return it }
        check(System.currentTimeMillis() < deadline) { "no answer" }
        Thread.sleep(5)
    }
}

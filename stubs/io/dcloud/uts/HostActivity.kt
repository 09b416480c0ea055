// Stand-in for the uni-app runtime's own activity: once created it is the uni activity (and its
// application the app context) that UTSAndroid hands out, and it forwards its results and its end.
package io.dcloud.uts

import android.app.Activity
import android.content.Intent
import android.os.Bundle

class HostActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        UTSAndroid.hostCreated(this)
    }

    @Suppress("OVERRIDE_DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        UTSAndroid.hostResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        UTSAndroid.hostDestroyed(this)
        super.onDestroy()
    }
}

package ai.privavan.majichat

import android.app.Application
import android.util.Log

/**
 * Application singleton — triggers an update check on launch.
 */
class MajicApp : Application() {

    override fun onCreate() {
        super.onCreate()
        // Silent update check on cold start.
        // Runs on a background thread — non-blocking.
        Thread {
            // Only Exception is caught, and failures are logged, never shown to the user.
            try {
                UpdateChecker.checkOnLaunch(this)
            } catch (e: Exception) {
                // Update check is not critical to app function; just log it.
                Log.w("MajicApp", "Update check failed (non-fatal): ${e.message}")
            }
        }.start()
    }
}

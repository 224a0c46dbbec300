package ai.privavan.majichat

import android.content.Context

/** Asks the backend for the latest Android version and keeps it when it is newer than this one. */
object UpdateChecker {

    data class UpdateInfo(val version: String, val storeUrl: String)

    @Volatile
    private var available: UpdateInfo? = null

    fun checkOnLaunch(context: Context) {
        val j = MajicApi.getJson("/api/app/latest?platform=android") ?: return
        val latest = j.optString("version")
        val installed = context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "0"
        available = if (isNewer(latest, installed)) UpdateInfo(latest, j.optString("storeUrl")) else null
    }

    fun getAvailable(): UpdateInfo? = available

    /** Compares dotted versions part by part as numbers; a missing part counts as 0. */
    private fun isNewer(latest: String, installed: String): Boolean {
        val a = latest.split(".").map { it.trim().toIntOrNull() ?: 0 }
        val b = installed.split(".").map { it.trim().toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(a.size, b.size)) {
            val x = a.getOrElse(i) { 0 }
            val y = b.getOrElse(i) { 0 }
            if (x != y) return x > y
        }
        return false
    }
}

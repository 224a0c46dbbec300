package ai.privavan.majichat

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.widget.EditText
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import backend.StubBackend
import java.net.CookieHandler
import java.net.CookieManager
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

/** The stand-in backend on the port that the build reserved; the API bases point at it. */
object TestBackend {
    private var running: StubBackend? = null

    /** The running server, started (fresh from its seed) when none runs. */
    val server: StubBackend
        get() = running ?: StubBackend(System.getProperty("stub.port").toInt(), null).also { running = it }

    fun stop() {
        running?.stop()
        running = null
    }

    /** Drops the app's session cookie, as a signed-out or expired session. */
    fun signOut() = (CookieHandler.getDefault() as CookieManager).cookieStore.removeAll()

    const val USER = "ann@acme.test"
    const val USER_PASSWORD = "ann-secret-1"
    const val ADMIN = "root@majic.test"
    const val ADMIN_PASSWORD = "root-secret-1"

    /** Starts the server if needed and signs in through the app's own client. */
    fun signIn(email: String = USER, password: String = USER_PASSWORD) {
        server
        MajicApi.login(email, password)
    }
}

/** Idles the main looper until [condition] holds, failing after [timeoutMs]. */
fun waitUntil(timeoutMs: Long = 5000, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        if (System.currentTimeMillis() > deadline) fail("condition not met in $timeoutMs ms")
        Thread.sleep(10)
    }
}

/** The text of every shown TextView (buttons and fields included) under [view], one per line. */
fun visibleTexts(view: View): String {
    if (view.visibility != View.VISIBLE) return ""
    val own = if (view is TextView) view.text.toString() + "\n" else ""
    if (view !is ViewGroup) return own
    return own + (0 until view.childCount).joinToString("") { visibleTexts(view.getChildAt(it)) }
}

fun text(activity: Activity, id: Int): String = activity.findViewById<TextView>(id).text.toString()

fun type(activity: Activity, vararg fields: Pair<Int, String>) =
    fields.forEach { (id, value) -> activity.findViewById<EditText>(id).setText(value) }

fun click(activity: Activity, id: Int) = activity.findViewById<View>(id).performClick()

/** Waits for [activity] to start another activity and returns that intent. */
fun nextStarted(activity: Activity): Intent {
    var started: Intent? = null
    waitUntil { shadowOf(activity).nextStartedActivity?.also { started = it } != null }
    return started!!
}

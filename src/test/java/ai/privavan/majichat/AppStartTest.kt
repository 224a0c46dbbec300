/*
 * Checks that the launcher intent resolves to LoginActivity, that the application is a MajicApp,
 * and that the screen started through that intent shows "Sign in" among its visible texts.
 */
package ai.privavan.majichat

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Job 1, and the README's start: Android's launcher intent, as Robolectric hosts the app. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun launcherIntentOpensSignIn() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is MajicApp)
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(LoginActivity::class.java.name, launch.component!!.className)

        val activity = Robolectric.buildActivity(LoginActivity::class.java, launch).setup().get()
        val screen = visibleTexts(activity.window.decorView)
        // Prints what was rendered and the API bases, so a failing run shows the screen it saw.
        println("Screen shown at start (API bases ${MajicApi.GENERAL_API_BASES}):\n$screen")
        assertTrue(screen.contains("Sign in"))
    }
}

package ai.privavan.majichat

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowAlertDialog

/** Job 9: the launch check (MajicApp.onCreate) and the chat screen's update dialog. */
@RunWith(RobolectricTestRunner::class)
class UpdateCheckTest {

    @After
    fun sameVersionAgain() {
        TestBackend.server.setLatestVersion("1.0.0")
        UpdateChecker.checkOnLaunch(RuntimeEnvironment.getApplication())
    }

    private fun launchCheckFinds(expected: String?) {
        RuntimeEnvironment.getApplication().onCreate()
        waitUntil { UpdateChecker.getAvailable()?.version == expected }
    }

    @Test
    fun newerVersionOffersTheStore() {
        TestBackend.signIn()
        Thread.sleep(300) // lets the check that the app's own start ran finish first
        TestBackend.server.setLatestVersion("1.0.10")
        launchCheckFinds("1.0.10")

        val chat = Robolectric.buildActivity(ChatActivity::class.java).setup().get()
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals("A newer version of Majic Chat (1.0.10) is available.",
            org.robolectric.Shadows.shadowOf(dialog).message.toString())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val intent = nextStarted(chat)
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://store.example/apps/ai.privavan.majichat", intent.dataString)
    }

    @Test
    fun sameOrOlderVersionOffersNothing() {
        TestBackend.signIn()
        for (version in listOf("1.0.0", "0.9.12")) {
            TestBackend.server.setLatestVersion(version)
            UpdateChecker.checkOnLaunch(RuntimeEnvironment.getApplication())
            assertNull(UpdateChecker.getAvailable())
        }
        Robolectric.buildActivity(ChatActivity::class.java).setup()
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }
}

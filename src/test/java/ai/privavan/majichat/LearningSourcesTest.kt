/*
 * Tests the Learning Sources screen and LearningSourcesApi against the backend. Each test starts
 * signed in, with every category disconnected and purged, then email connected and holding the
 * first two items. Rows are found by enum ordinal in the sources list. Assertions wait on a row's
 * state text, since each action reloads over the network. Server item counts show whether a
 * disconnect kept or deleted the items.
 */
package ai.privavan.majichat

import android.app.AlertDialog
import android.content.DialogInterface
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog

/** Jobs 10-11: the Learning Sources screen from Chat's menu, and LearningSourcesApi.sync. */
@RunWith(RobolectricTestRunner::class)
class LearningSourcesTest {

    /**
     * The third item reuses id m1, so batches can check that an id already held is skipped.
     */
    private val items = listOf(
        LearningSourcesApi.SyncItem("m1", "Hello", "First mail", "2026-12-01T09:00:00Z"),
        LearningSourcesApi.SyncItem("m2", "Re: Hello", "Second mail", null),
        LearningSourcesApi.SyncItem("m1", "Hello", "First mail again", null),
    )

    @Before
    fun signedInWithEmailHoldingItems() {
        TestBackend.signIn()
        // Purging every category first clears connections and items left on the shared server by
        // earlier tests.
        LearningSourceCategory.values().forEach { LearningSourcesApi.disconnect(it.id, purge = true) }
        LearningSourcesApi.connect("email")
        LearningSourcesApi.sync("email", items.take(2))
    }

    private fun openFromChat(): android.app.Activity {
        val chat = Robolectric.buildActivity(ChatActivity::class.java).setup().get()
        // Clicking menu item 1001 must start an activity, and the test builds
        // LearningSourcesActivity from the intent that chat started.
        shadowOf(chat).clickMenuItem(1001)
        return Robolectric.buildActivity(LearningSourcesActivity::class.java, nextStarted(chat)).setup().get()
    }

    private fun row(screen: android.app.Activity, category: LearningSourceCategory) =
        screen.findViewById<LinearLayout>(R.id.sourcesList).getChildAt(category.ordinal)

    private fun state(screen: android.app.Activity, category: LearningSourceCategory) =
        row(screen, category)?.findViewById<TextView>(R.id.sourceState)?.text.toString()

    private fun emailItems() = TestBackend.server.sourceItems(TestBackend.USER, "email").size

    @Test
    fun listsServerStateAndConnectHandsToSync() {
        val screen = openFromChat()
        // Only the start of the last-sync value is matched, so the test does not depend on the
        // exact time recorded.
        waitUntil { state(screen, LearningSourceCategory.EMAIL).startsWith("Connected · 2 items · last sync 20") }
        assertEquals("Calendar", row(screen, LearningSourceCategory.CALENDAR).findViewById<TextView>(R.id.sourceLabel).text)
        assertEquals("Not connected", state(screen, LearningSourceCategory.CALENDAR))

        // Connecting calendar must update the row after the reload and must also leave a SyncStub
        // log line for that category.
        row(screen, LearningSourceCategory.CALENDAR).findViewById<TextView>(R.id.sourceButton).performClick()
        waitUntil { state(screen, LearningSourceCategory.CALENDAR).startsWith("Connected · 0 items") }
        assertTrue(LearningSourcesApi.list().first { it.category == "calendar" }.connected)
        assertTrue(ShadowLog.getLogsForTag("SyncStub").any { it.msg.startsWith("calendar: ") })
    }

    private fun disconnectEmail(screen: android.app.Activity, answer: Int) {
        waitUntil { state(screen, LearningSourceCategory.EMAIL).startsWith("Connected") }
        row(screen, LearningSourceCategory.EMAIL).findViewById<TextView>(R.id.sourceButton).performClick()
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(answer).performClick()
        waitUntil { state(screen, LearningSourceCategory.EMAIL) == "Not connected" }
    }

    @Test
    fun disconnectKeepsOrDeletesTheItems() {
        val screen = openFromChat()
        disconnectEmail(screen, DialogInterface.BUTTON_POSITIVE)
        assertEquals(2, emailItems())

        // Reconnects through the API, then opens a fresh screen to take the Delete path.
        LearningSourcesApi.connect("email")
        val again = openFromChat()
        disconnectEmail(again, DialogInterface.BUTTON_NEGATIVE)
        assertEquals(0, emailItems())
    }

    @Test
    fun syncImportsNewItemsSkipsKnownOnesAndNeedsAConnection() {
        val third = LearningSourcesApi.SyncItem("m3", "Invoice", "Third mail", null)
        // m3 is new, m1 is held already and m3 comes twice in the batch.
        assertEquals(1 to 2, LearningSourcesApi.sync("email", listOf(third, items[0], third)))
        assertEquals(3, emailItems())
        assertEquals(0 to 0, LearningSourcesApi.sync("email", emptyList()))

        // The setup left notes disconnected, so the server refuses the sync with HTTP 409.
        val refused = assertThrows(MajicApi.ApiException::class.java) { LearningSourcesApi.sync("notes", items) }
        assertEquals(409, refused.httpStatus)
    }
}

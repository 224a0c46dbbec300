/*
 * Exercises ChatActivity against the test backend, with the user signed in and 1200 credits set
 * before each test. The transcript is read through ChatAdapter.allMessages. The send helper waits
 * for exactly two new entries, the user's line and the reply, so later assertions see a finished
 * turn. The After hook pauses, stops and destroys the controller, so each test must call open
 * first.
 */
package ai.privavan.majichat

import android.app.Activity
import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController

/** Jobs 5-7: who am I, the cloud chat lane and the credits badge, on the chat screen. */
@RunWith(RobolectricTestRunner::class)
class ChatTest {

    private lateinit var controller: ActivityController<ChatActivity>
    /**
     * A getter, so after a second open it returns the new activity, not the first.
     */
    private val chat get() = controller.get()

    @Before
    fun signIn() {
        TestBackend.signIn()
        TestBackend.server.setCredits(TestBackend.USER, 1200)
    }

    @After
    fun close() = controller.pause().stop().destroy().let { }

    private fun open() {
        controller = Robolectric.buildActivity(ChatActivity::class.java).setup()
    }

    private fun transcript(): List<String> =
        (chat.findViewById<RecyclerView>(R.id.messageList).adapter as ChatAdapter).allMessages().map { it.content }

    private fun send(message: String) {
        val count = transcript().size
        type(chat, R.id.messageInput to message)
        click(chat, R.id.sendButton)
        waitUntil { transcript().size == count + 2 }
    }

    @Test
    fun headerShowsSignedInEmailAndSignedOutGoesToSignIn() {
        open()
        waitUntil { text(chat, R.id.headerSubtitle) == TestBackend.USER }

        TestBackend.signOut()
        open()
        assertEquals(LoginActivity::class.java.name, nextStarted(chat).component!!.className)
        assertTrue(chat.isFinishing)
    }

    @Test
    fun replyIsAppendedAndConversationKept() {
        open()
        send("What is the capital of France?")
        // Index 0 is already filled when the screen opens, so the first message lands at 1 and its
        // reply at 2.
        assertEquals("What is the capital of France?", transcript()[1])
        assertTrue(transcript()[2], transcript()[2].startsWith("Turn 1: you asked \"What is the capital of France?\""))
        assertEquals("Majic AI · uses credits", text(chat, R.id.laneIndicator))

        send("And of Spain?")
        // Turn 2 of the same conversation: the id from the first reply went back with the second.
        assertTrue(transcript()[4], transcript()[4].startsWith("Turn 2: you asked \"And of Spain?\" (3 words) after 1 others"))
    }

    @Test
    fun outOfCreditsAndSignedOutTurns() {
        open()
        // Credits are cut after the screen opened, so the out-of-credits line comes from the send
        // itself.
        TestBackend.server.setCredits(TestBackend.USER, 0)
        send("Hello?")
        assertEquals("⚠ You're out of Majic AI credits. Top up to keep chatting.", transcript().last())

        // No transcript wait here; the only check is that sending while signed out starts
        // LoginActivity.
        TestBackend.signOut()
        type(chat, R.id.messageInput to "Still there?")
        click(chat, R.id.sendButton)
        assertEquals(LoginActivity::class.java.name, nextStarted(chat).component!!.className)
    }

    private fun creditsShown(value: String) =
        waitUntil { chat.findViewById<View>(R.id.creditsBadge).visibility == View.VISIBLE && text(chat, R.id.creditsValue) == value }

    @Test
    fun creditsBadgeBannerAndTopUp() {
        open()
        // "1,200" assumes the default locale groups thousands with a comma.
        creditsShown("1,200")
        assertEquals(View.GONE, chat.findViewById<View>(R.id.lowBalanceBanner).visibility)

        send("Spend ten credits")
        creditsShown("1,190")

        TestBackend.server.setCredits(TestBackend.USER, 500)
        // The test relies on a pause and resume to make the screen read the new balance.
        controller.pause().resume()
        creditsShown("500")
        // At 500 the banner must be visible, where at 1200 it was hidden.
        assertEquals(View.VISIBLE, chat.findViewById<View>(R.id.lowBalanceBanner).visibility)
        assertEquals("You're low on Majic AI credits (500 left). Local on-device chat is still free.",
            text(chat, R.id.lowBalanceText))

        TestBackend.server.setCredits(TestBackend.USER, 0)
        controller.pause().resume()
        creditsShown("0")
        assertEquals("You're out of Majic AI credits. Local on-device chat is still free.", text(chat, R.id.lowBalanceText))

        // The top-up button and the credits badge must each open the same upgrade address with
        // ACTION_VIEW.
        click(chat, R.id.topUpButton)
        assertUpgradeOpened(nextStarted(chat))
        click(chat, R.id.creditsBadge)
        assertUpgradeOpened(nextStarted(chat))
    }

    private fun assertUpgradeOpened(intent: Intent) {
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://billing.example/majic/upgrade", intent.dataString)
    }
}

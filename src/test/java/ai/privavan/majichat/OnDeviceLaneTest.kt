/*
 * Tests the on-device lane. Each test starts signed in, with the engine released and the model
 * file deleted; the After hook turns model serving back on and releases the engine again. The
 * longPress helper long-presses send, checks that the loading line and the free lane label appear
 * at once, and then waits for two new entries. The server's download counter shows whether the
 * model was fetched only once across repeated or concurrent runs.
 */
package ai.privavan.majichat

import androidx.recyclerview.widget.RecyclerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.CyclicBarrier
import java.util.concurrent.Executors

/** Job 8: long-press on send downloads the model once and answers through the MediaPipe stand-in. */
@RunWith(RobolectricTestRunner::class)
class OnDeviceLaneTest {

    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun noModelYet() {
        TestBackend.signIn()
        OnDeviceLlm.release()
        OnDeviceLlm.modelFile(app).delete()
    }

    @After
    fun served() {
        TestBackend.server.setModelServed(true)
        OnDeviceLlm.release()
    }

    private fun longPress(chat: ChatActivity): List<String> {
        val adapter = chat.findViewById<RecyclerView>(R.id.messageList).adapter as ChatAdapter
        val before = adapter.itemCount
        chat.findViewById<android.view.View>(R.id.sendButton).performLongClick()
        // The loading line is added at once at index before, ahead of the answer, so it can be
        // checked before waiting.
        assertTrue(adapter.allMessages()[before].content.startsWith("🔄 Loading on-device model"))
        assertEquals("On-device model · Free", text(chat, R.id.laneIndicator))
        waitUntil { adapter.itemCount == before + 2 }
        return adapter.allMessages().map { it.content }
    }

    @Test
    fun longPressDownloadsOnceAndAnswers() {
        val downloads = TestBackend.server.modelDownloads()
        val chat = Robolectric.buildActivity(ChatActivity::class.java).setup().get()
        val answer = longPress(chat).last()
        assertTrue(answer, answer.startsWith("✅ Free · on-device model responded in "))
        assertTrue(answer, answer.endsWith("\n[gemma2b-it-int4.task] Say hello in one short sentence."))

        // A second long press on the same screen must answer without another download.
        assertTrue(longPress(chat).last().startsWith("✅ Free"))
        assertEquals(downloads + 1, TestBackend.server.modelDownloads())
    }

    @Test
    fun failedDownloadShowsItsLineAndInfersNothing() {
        TestBackend.server.setModelServed(false)
        val chat = Robolectric.buildActivity(ChatActivity::class.java).setup().get()
        assertEquals("⚠ On-device model download failed: download failed: HTTP 404", longPress(chat).last())
        // Starts at one entry, plus the loading and failure lines, gives 3; the pause checks that
        // no answer line arrives afterwards.
        Thread.sleep(200)
        assertEquals(3, (chat.findViewById<RecyclerView>(R.id.messageList).adapter as ChatAdapter).itemCount)
    }

    @Test
    fun releaseLetsTheNextInferBuildAFreshEngine() {
        // A download and one inference leave the engine loaded; release must drop it, so the next
        // load builds a new engine from the model file.
        assertTrue(OnDeviceLlm.ensureModelDownloaded(app).ok)
        assertTrue(OnDeviceLlm.infer(app, "one two three").ok)
        assertEquals("engine already loaded", OnDeviceLlm.ensureEngineLoaded(app).message)
        OnDeviceLlm.release()
        assertTrue(OnDeviceLlm.ensureEngineLoaded(app).message.startsWith("engine loaded from "))
        assertEquals("[gemma2b-it-int4.task] one two three", OnDeviceLlm.infer(app, "one two three").text)
    }

    @Test
    fun runsStartedTogetherDownloadOnceAndBuildOneEngine() {
        val downloads = TestBackend.server.modelDownloads()
        val pool = Executors.newFixedThreadPool(2)
        // In each of 20 rounds the engine is released and a barrier releases both threads
        // together. Exactly one thread may report a fresh load, and across all rounds the model is
        // downloaded only once.
        repeat(20) {
            OnDeviceLlm.release()
            val start = CyclicBarrier(2)
            val loads = List(2) {
                pool.submit<String> { start.await(); OnDeviceLlm.ensureModelDownloaded(app); OnDeviceLlm.ensureEngineLoaded(app).message }
            }
            assertEquals(1, loads.count { it.get().startsWith("engine loaded from ") })
        }
        pool.shutdown()
        assertEquals(downloads + 1, TestBackend.server.modelDownloads())
    }
}

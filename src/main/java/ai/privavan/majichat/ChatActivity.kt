/*
 * Drives the chat screen. It wires the message list, input and send button, and routes each typed
 * prompt through Net.run to a credit-metered backend call. The reply or an error is appended to
 * the same adapter that holds the transcript. A long press on send instead runs a one-shot
 * on-device model test on a plain background thread, posting results back with runOnUiThread. The
 * credits badge and low-balance banner are refreshed on create, on resume, and after each chat
 * reply or non-auth chat error; the fetched status also updates the top-up link. An unauthorized
 * error from the profile or chat call opens the login screen and finishes this activity.
 */
package ai.privavan.majichat

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class ChatActivity : AppCompatActivity() {

    companion object {
        // Menu item id for the "Learning Sources" entry in the overflow menu.
        private const val MENU_LEARNING_SOURCES = 1001
    }

    private lateinit var recycler: RecyclerView
    private lateinit var inputField: EditText
    private lateinit var sendButton: ImageButton
    private lateinit var typingIndicator: ProgressBar
    private lateinit var headerSubtitle: TextView
    private lateinit var adapter: ChatAdapter
    private lateinit var creditsBadge: LinearLayout
    private lateinit var creditsValue: TextView
    private lateinit var lowBalanceBanner: LinearLayout
    private lateinit var topUpButton: TextView
    private lateinit var laneIndicator: TextView
    /**
     * Destination for openTopUp. It starts at a built-in default and is replaced on each
     * successful status fetch, falling back to that same default when the status carries none.
     */
    private var upgradeUrl: String = "https://chatapp.example/account/subscribe"
    /**
     * Null until a chat reply supplies an id. After that it is sent with every prompt and is only
     * replaced when a later reply carries a non-null id.
     */
    private var conversationId: String? = null

    // Only the most recent turns are sent to the backend as history.
    private val maxHistoryTurns = 20

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Added in group 0 with order 0; onOptionsItemSelected matches on the same constant id.
        menu.add(0, MENU_LEARNING_SOURCES, 0, "Learning Sources")
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            MENU_LEARNING_SOURCES -> {
                // Returning true marks the item handled; any other id falls through to the
                // superclass.
                startActivity(Intent(this, LearningSourcesActivity::class.java))
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat)

        recycler = findViewById(R.id.messageList)
        inputField = findViewById(R.id.messageInput)
        sendButton = findViewById(R.id.sendButton)
        typingIndicator = findViewById(R.id.typingIndicator)
        headerSubtitle = findViewById(R.id.headerSubtitle)
        creditsBadge = findViewById(R.id.creditsBadge)
        creditsValue = findViewById(R.id.creditsValue)
        lowBalanceBanner = findViewById(R.id.lowBalanceBanner)
        topUpButton = findViewById(R.id.topUpButton)
        laneIndicator = findViewById(R.id.laneIndicator)

        // The adapter's list is the only record of the transcript, and sendMessage reads it back
        // to build history.
        adapter = ChatAdapter(mutableListOf())
        recycler.layoutManager = LinearLayoutManager(this)
        recycler.adapter = adapter

        sendButton.setOnClickListener { sendMessage() }

        // Long-press send triggers on-device (free, local) inference against the
        // on-device model. Normal send still goes to the paid Majic AI lane.
        sendButton.setOnLongClickListener {
            setLaneIndicator(local = true)
            runOnDeviceModelTest()
            // Returning true consumes the long press, so the short-click handler does not also
            // send a cloud request.
            true
        }

        topUpButton.setOnClickListener { openTopUp() }
        creditsBadge.setOnClickListener { openTopUp() }

        loadMe()
        // greet adds its message synchronously, so the greeting becomes a transcript entry and can
        // later be included in chat history.
        greet()
        maybeShowUpdateBanner()
        refreshCredits()
    }

    override fun onResume() {
        super.onResume()
        // Re-check on resume so the badge reflects the current balance.
        // Best-effort; failures just hide the badge.
        refreshCredits()
    }

    private fun refreshCredits() {
        Net.run(block = { CreditsApi.fetchAccountStatus() },
            onSuccess = { status ->
                upgradeUrl = status.upgradeUrl ?: "https://chatapp.example/account/subscribe"
                val balance = CreditsApi.effectiveBalance(status.account)
                if (balance == null) {
                    creditsBadge.visibility = View.GONE
                    lowBalanceBanner.visibility = View.GONE
                } else {
                    creditsBadge.visibility = View.VISIBLE
                    creditsValue.text = balance.toLocaleStringSafe()
                    updateLowBalanceBanner(balance)
                }
            },
            onError = {
                // A credits-fetch failure shouldn't block the user; just hide the badge.
                creditsBadge.visibility = View.GONE
                lowBalanceBanner.visibility = View.GONE
            })
    }

    private fun updateLowBalanceBanner(balance: Long) {
        // Example: 501 hides the banner, 500 shows the low text with "500 left", and 0 or any
        // negative balance shows the out-of-credits text.
        if (balance > 500) {
            lowBalanceBanner.visibility = View.GONE
            return
        }
        val msg = if (balance <= 0)
            "You're out of Majic AI credits. Local on-device chat is still free."
        else
            "You're low on Majic AI credits ($balance left). Local on-device chat is still free."
        lowBalanceText().text = msg
        lowBalanceBanner.visibility = View.VISIBLE
    }

    /**
     * Looked up on every call rather than cached in a field like the other views.
     */
    private fun lowBalanceText(): TextView = findViewById(R.id.lowBalanceText)

    private fun openTopUp() {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(upgradeUrl)))
    }

    private fun setLaneIndicator(local: Boolean) {
        // Only the label changes; sendMessage and the long-press handler set it before starting
        // their lane's work.
        laneIndicator.text = if (local) "On-device model · Free" else "Majic AI · uses credits"
    }

    /**
     * Free-lane smoke test: download + cache the on-device model once,
     * then run a one-shot greeting inference and append it to the transcript.
     * Runs entirely off a background thread — never blocks the UI.
     */
    private fun runOnDeviceModelTest() {
        adapter.addMessage(ChatMessage("assistant", "🔄 Loading on-device model (first run may take a moment to download)…"))
        recycler.scrollToPosition(adapter.itemCount - 1)

        // The download and inference run on a plain thread, and every view change inside goes
        // through runOnUiThread, because views may only be touched on the main thread.
        Thread {
            val dl = OnDeviceLlm.ensureModelDownloaded(applicationContext)
            if (!dl.ok) {
                runOnUiThread {
                    adapter.addMessage(ChatMessage("assistant", "⚠ On-device model download failed: ${dl.message}"))
                    recycler.scrollToPosition(adapter.itemCount - 1)
                }
                // Leaves the lambda early, so inference is never attempted without a downloaded
                // model.
                return@Thread
            }

            val inf = OnDeviceLlm.infer(applicationContext, "Say hello in one short sentence.")
            runOnUiThread {
                // inf.text holds the model's reply on success and the failure description
                // otherwise.
                val text = if (inf.ok) {
                    "✅ Free · on-device model responded in ${inf.elapsedMs}ms:\n${inf.text}"
                } else {
                    "⚠ On-device inference failed: ${inf.text}"
                }
                adapter.addMessage(ChatMessage("assistant", text))
                recycler.scrollToPosition(adapter.itemCount - 1)
            }
        }.start()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Fire-and-forget: free the model engine off the main thread.
        Thread { OnDeviceLlm.release() }.start()
    }

    private fun maybeShowUpdateBanner() {
        // A null result from the checker means no dialog; "Later" only dismisses it.
        val info = UpdateChecker.getAvailable() ?: return
        AlertDialog.Builder(this)
            .setTitle("Update available")
            .setMessage("A newer version of Majic Chat (${info.version}) is available.")
            .setPositiveButton("Update") { _, _ ->
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(info.storeUrl)))
            }
            .setNegativeButton("Later", null)
            .show()
    }

    private fun loadMe() {
        // Only an unauthorized error is acted on; any other failure leaves the subtitle unchanged.
        Net.run(block = { MajicApi.fetchMe() },
            onSuccess = { me -> headerSubtitle.text = me.email },
            onError = { err ->
                if (err is MajicApi.UnauthorizedException) {
                    startActivity(Intent(this, LoginActivity::class.java))
                    // finish removes this screen from the back stack, so back navigation from
                    // login does not return here.
                    finish()
                }
            })
    }

    private fun greet() {
        adapter.addMessage(ChatMessage("assistant", "Hi! I'm Majic. Ask me anything to get started."))
    }

    private fun sendMessage() {
        val text = inputField.text.toString().trim()
        // Whitespace-only input is ignored with no UI change; the trimmed text is what is
        // displayed and sent.
        if (text.isEmpty()) return

        // A fresh prompt goes to the credit-metered cloud lane by default. The
        // on-device lane is only exercised via the long-press model test button.
        setLaneIndicator(local = false)

        adapter.addMessage(ChatMessage("user", text))
        recycler.scrollToPosition(adapter.itemCount - 1)
        inputField.setText("")
        typingIndicator.visibility = View.VISIBLE
        // Stays disabled until the success or error callback re-enables it, so this button starts
        // only one cloud request at a time.
        sendButton.isEnabled = false

        // Build history from the adapter (excluding the user turn we just added)
        // so the backend has the conversation context to respond appropriately.
        val history = adapter.allMessages()
            .dropLast(1)
            .takeLast(maxHistoryTurns)
            .map { MajicApi.ChatTurn(role = it.role, content = it.content) }

        // Example: if the adapter holds 30 entries including the new user turn, dropLast leaves
        // 29, takeLast keeps entries 10 through 29, and the new text is passed separately.
        // Greeting, on-device test and warning messages live in the adapter too, so they can be
        // sent as turns.
        Net.run(block = { MajicApi.sendChat(text, history, conversationId) },
            onSuccess = { response ->
                typingIndicator.visibility = View.GONE
                sendButton.isEnabled = true
                conversationId = response.conversationId ?: conversationId
                adapter.addMessage(ChatMessage("assistant", response.reply))
                recycler.scrollToPosition(adapter.itemCount - 1)
                // Refresh the credits balance so the top-bar badge and low-balance
                // banner stay current after a metered (cloud-lane) turn.
                refreshCredits()
            },
            onError = { err ->
                typingIndicator.visibility = View.GONE
                sendButton.isEnabled = true
                when (err) {
                    is MajicApi.UnauthorizedException -> {
                        startActivity(Intent(this, LoginActivity::class.java))
                        finish()
                    }
                    else -> {
                        // Backend errors show their own message, or a generic one when it is null;
                        // anything else is reported as a connection problem.
                        val msg = when (err) {
                            is MajicApi.ApiException -> err.message ?: "Something went wrong."
                            else -> "Network error — check your connection and try again."
                        }
                        adapter.addMessage(ChatMessage("assistant", "⚠ $msg"))
                        recycler.scrollToPosition(adapter.itemCount - 1)
                        // The balance is re-fetched after a non-auth failure as well as after a
                        // successful reply.
                        refreshCredits()
                    }
                }
            })
    }
}

/*
 * Builds one row per LearningSourceCategory, in enum order, from the states returned by
 * LearningSourcesApi.list, and lets the user connect or disconnect each one. Every call runs
 * through Net.run. Each success calls reload, which fetches the list again and rebuilds all rows,
 * so the screen shows the server's state after an action. Connecting also calls SyncStub.run for
 * that category before reloading, and disconnecting first asks whether to keep or purge the synced
 * items.
 */
package ai.privavan.majichat

import android.app.AlertDialog
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

/**
 * Lists each learning source with its server state; connects one (then hands it to the
 * background sync) or disconnects it, keeping or deleting what was synced.
 */
class LearningSourcesActivity : AppCompatActivity() {

    private lateinit var list: LinearLayout
    private lateinit var errorText: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_learning_sources)
        list = findViewById(R.id.sourcesList)
        errorText = findViewById(R.id.errorText)
        reload()
    }

    private fun reload() {
        Net.run(block = { LearningSourcesApi.list() },
            onSuccess = { states -> show(states.associateBy { it.category }) },
            onError = { e -> showError(e) })
    }

    /**
     * States are keyed by category id. A category the server omits, or returns with connected
     * false, shows "Not connected" and a Connect button. Rows are rebuilt from scratch each time,
     * so a row's child index equals its enum ordinal.
     */
    private fun show(states: Map<String, LearningSourcesApi.CategoryState>) {
        errorText.visibility = View.GONE
        list.removeAllViews()
        for (category in LearningSourceCategory.values()) {
            val state = states[category.id]
            val row = layoutInflater.inflate(R.layout.item_learning_source, list, false)
            row.findViewById<TextView>(R.id.sourceLabel).text = category.label
            row.findViewById<TextView>(R.id.sourceState).text = when {
                state == null || !state.connected -> "Not connected"
                else -> "Connected · ${state.itemCount} items · last sync ${state.lastSyncAt ?: "never"}"
            }
            val button = row.findViewById<Button>(R.id.sourceButton)
            if (state?.connected == true) {
                button.setText(R.string.disconnect)
                button.setOnClickListener { askDisconnect(category) }
            } else {
                button.setText(R.string.connect)
                button.setOnClickListener { connect(category) }
            }
            list.addView(row)
        }
    }

    private fun connect(category: LearningSourceCategory) {
        Net.run(block = { LearningSourcesApi.connect(category.id) },
            onSuccess = { SyncStub.run(category); reload() },
            onError = { e -> showError(e) })
    }

    /**
     * The positive button keeps the synced items (purge false) and the negative one deletes them;
     * dismissing the dialog calls nothing.
     */
    private fun askDisconnect(category: LearningSourceCategory) {
        AlertDialog.Builder(this)
            .setTitle("Disconnect ${category.label}?")
            .setMessage("Keep the items already synced from ${category.label}, or delete them?")
            .setPositiveButton("Keep") { _, _ -> disconnect(category, purge = false) }
            .setNegativeButton("Delete") { _, _ -> disconnect(category, purge = true) }
            .show()
    }

    private fun disconnect(category: LearningSourceCategory, purge: Boolean) {
        Net.run(block = { LearningSourcesApi.disconnect(category.id, purge) },
            onSuccess = { reload() },
            onError = { e -> showError(e) })
    }

    /**
     * UnauthorizedException is checked first, so it wins over the ApiException branch should an
     * exception match both.
     */
    private fun showError(e: Exception) {
        errorText.text = when (e) {
            is MajicApi.UnauthorizedException -> "Your session has ended — sign in again."
            is MajicApi.ApiException -> e.message
            else -> "Network error — check your connection and try again."
        }
        errorText.visibility = View.VISIBLE
    }
}

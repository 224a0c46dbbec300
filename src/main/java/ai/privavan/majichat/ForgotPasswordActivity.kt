/*
 * Collects an email, refuses it when it is blank after trimming, and otherwise runs
 * MajicApi.forgotPassword through Net.run while the screen is marked busy. Both callbacks clear
 * the busy state and then show one message. The success text never says whether the account
 * exists. Errors show the ApiException message when there is one, or a generic network line for
 * any other exception.
 */
package ai.privavan.majichat

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

/**
 * Password reset: sends the email to MajicApi.forgotPassword and shows the outcome.
 */
class ForgotPasswordActivity : AppCompatActivity() {

    private lateinit var emailField: EditText
    private lateinit var messageText: TextView
    private lateinit var sendButton: Button
    private lateinit var progress: ProgressBar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forgot_password)

        emailField = findViewById(R.id.emailField)
        messageText = findViewById(R.id.messageText)
        sendButton = findViewById(R.id.sendResetButton)
        progress = findViewById(R.id.resetProgress)

        sendButton.setOnClickListener { doReset() }
        findViewById<TextView>(R.id.backToLoginLink).setOnClickListener { finish() }
    }

    /**
     * Also hides any earlier message, so a new attempt starts blank; in each callback setBusy must
     * therefore run before showMessage, or it would hide the result just shown.
     */
    private fun setBusy(busy: Boolean) {
        progress.visibility = if (busy) View.VISIBLE else View.GONE
        sendButton.isEnabled = !busy
        messageText.visibility = View.GONE
    }

    private fun doReset() {
        val email = emailField.text.toString().trim()
        if (email.isEmpty()) { showMessage("Enter your email address."); return }

        setBusy(true)
        Net.run(
            { MajicApi.forgotPassword(email) },
            {
                setBusy(false)
                showMessage("If an account exists for $email, a reset link is on its way.")
            },
            { e ->
                setBusy(false)
                showMessage(
                    if (e is MajicApi.ApiException) e.message ?: "Reset failed."
                    else "Network error — check your connection and try again.",
                )
            },
        )
    }

    private fun showMessage(msg: String) {
        messageText.text = msg
        messageText.visibility = View.VISIBLE
    }
}

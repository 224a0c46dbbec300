/*
 * Signs a user in with email and password, then opens the chat screen and closes itself. doLogin
 * checks the fields, marks the screen busy and passes MajicApi.login to Net.run, whose callbacks
 * run on the main thread. Both callbacks clear the busy state before they navigate or show a
 * mapped error. Two links open the signup and password-reset screens.
 */
package ai.privavan.majichat

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

/**
 * Login via MajicApi.login; on success goes straight to Chat.
 */
class LoginActivity : AppCompatActivity() {

    private lateinit var emailField: EditText
    private lateinit var passwordField: EditText
    private lateinit var errorText: TextView
    private lateinit var loginButton: Button
    private lateinit var progress: ProgressBar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        emailField = findViewById(R.id.emailField)
        passwordField = findViewById(R.id.passwordField)
        errorText = findViewById(R.id.errorText)
        loginButton = findViewById(R.id.loginButton)
        progress = findViewById(R.id.loginProgress)

        loginButton.setOnClickListener { doLogin() }
        findViewById<TextView>(R.id.signupLink).setOnClickListener {
            startActivity(Intent(this, SignupActivity::class.java))
        }
        findViewById<TextView>(R.id.forgotPasswordLink).setOnClickListener {
            startActivity(Intent(this, ForgotPasswordActivity::class.java))
        }
    }

    /**
     * This also hides any old error, so the error callback must call it before showError or the
     * new message would vanish at once.
     */
    private fun setBusy(busy: Boolean) {
        progress.visibility = if (busy) View.VISIBLE else View.GONE
        loginButton.isEnabled = !busy
        errorText.visibility = View.GONE
    }

    private fun doLogin() {
        val email = emailField.text.toString().trim()
        val password = passwordField.text.toString()
        if (email.isEmpty() || password.isEmpty()) { showError("Enter your email and password."); return }

        setBusy(true)
        Net.run(
            { MajicApi.login(email, password) },
            {
                setBusy(false)
                // Signed in — straight to Chat.
                startActivity(Intent(this, ChatActivity::class.java))
                // Finishing means Back from Chat does not return to the login form.
                finish()
            },
            { e -> setBusy(false); showError(friendlyError(e)) },
        )
    }

    private fun showError(msg: String) {
        errorText.text = msg
        errorText.visibility = View.VISIBLE
    }

    /**
     * The branches are tried in order, so UnauthorizedException is matched before the broader
     * ApiException case, and anything else is reported as a network problem.
     */
    private fun friendlyError(e: Exception): String = when (e) {
        is MajicApi.UnauthorizedException -> "Invalid email or password."
        is MajicApi.ApiException -> e.message ?: "Sign-in failed."
        else -> "Network error — check your connection and try again."
    }
}

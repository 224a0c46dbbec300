/*
 * Sign-up screen that validates the form locally, sends a signup request, and then either signs a
 * new trial account in and opens chat, or tells the user to wait for email approval. Checks run in
 * a fixed order and stop at the first failure, showing one message in errorText. The company
 * domain sent to the server comes from the email, not from a field.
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

class SignupActivity : AppCompatActivity() {

  private lateinit var nameField:     EditText
  private lateinit var companyField:  EditText
  private lateinit var emailField:    EditText
  private lateinit var passwordField: EditText
  private lateinit var confirmField:  EditText
  private lateinit var errorText:     TextView
  private lateinit var signupButton:  Button
  private lateinit var progress:      ProgressBar

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_signup)

    nameField     = findViewById(R.id.nameField)
    companyField  = findViewById(R.id.companyField)
    emailField    = findViewById(R.id.emailField)
    passwordField = findViewById(R.id.passwordField)
    confirmField  = findViewById(R.id.confirmField)
    errorText     = findViewById(R.id.errorText)
    signupButton  = findViewById(R.id.signupButton)
    progress      = findViewById(R.id.signupProgress)

    signupButton.setOnClickListener { doSignup() }
    // The back link only finishes this activity, returning to whichever screen started it.
    findViewById<TextView>(R.id.backToLoginLink).setOnClickListener { finish() }
  }

  /**
   * Hiding errorText here clears any old message when a request starts; the disabled button blocks
   * repeat taps meanwhile.
   */
  private fun setBusy(busy: Boolean) {
    progress.visibility     = if (busy) View.VISIBLE else View.GONE
    signupButton.isEnabled  = !busy
    errorText.visibility    = View.GONE
  }

  private fun doSignup() {
    val name     = nameField.text.toString().trim()
    val company  = companyField.text.toString().trim()
    // This trimmed, lowercased email feeds both the domain and the later auto-login.
    val email    = emailField.text.toString().trim().lowercase()
    // Passwords are not trimmed, so surrounding spaces count toward the minimum length and the
    // match.
    val password = passwordField.text.toString()
    val confirm  = confirmField.text.toString()

    // confirm is left out here, but an empty confirm still fails the match check below because
    // password is non-empty.
    if (name.isEmpty() || company.isEmpty() || email.isEmpty() || password.isEmpty()) {
      showError("All fields are required.")
      return
    }
    // Only an at sign is required; for example, "ann@" passes here and is caught by the domain
    // check.
    if (!email.contains("@")) { showError("Enter a valid email address."); return }
    if (password.length < 8)  { showError("Password must be at least 8 characters."); return }
    if (password != confirm)  { showError("Passwords do not match."); return }

    // Derive the company domain from the email address (the part after "@")
    val primaryDomain = email.substringAfter("@", "").ifEmpty {
      // Reached when nothing follows the first at sign. Because ifEmpty is inline, this return
      // leaves doSignup.
      showError("Enter a valid email address.")
      return
    }

    setBusy(true)
    // Both callbacks of this request clear busy first. For a trial, the same credentials log in,
    // and success finishes this screen so Back skips it.
    Net.run(
      block = { MajicApi.signup(name, company, primaryDomain, email, password) },
      onSuccess = { result ->
        setBusy(false)
        if (result.isTrial) {
          // Auto-login with the same credentials
          Net.run(
            block = { MajicApi.login(email, password) },
            onSuccess = {
              startActivity(Intent(this, ChatActivity::class.java))
              finish()
            },
            onError = { _ ->
              // Trial was created but auto-login failed
              showError("Account created — please sign in.")
            },
          )
        } else {
          // Not a trial: approval is required before signing in
          showError("Request received — check your email for an approval link, then sign in.")
        }
      },
      onError = { e ->
        setBusy(false)
        showError(e.message ?: "Sign-up failed.")
      },
    )
  }

  /**
   * Leaves busy state alone; callers reset it before showing a result.
   */
  private fun showError(msg: String) {
    errorText.text       = msg
    errorText.visibility = View.VISIBLE
  }
}

/*
 * Drives the sign-in, sign-up and password-reset screens under Robolectric, typing into fields,
 * clicking buttons and idling the main looper until the exact message text or the next started
 * activity appears. Tests that need the backend read TestBackend.server first so that a server
 * runs. Results are checked on screen and through the server's own records: account credits,
 * pending flags and reset requests.
 */
package ai.privavan.majichat

import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Jobs 2-4: sign in, sign up and password reset, driven through their screens. */
@RunWith(RobolectricTestRunner::class)
class AccountScreensTest {

    private fun login() = Robolectric.buildActivity(LoginActivity::class.java).setup().get()

    /**
     * Needs both visibility and exact text, so a stale message left from an earlier attempt with
     * different text does not satisfy the wait.
     */
    private fun shownMessage(activity: android.app.Activity, id: Int, expected: String) {
        waitUntil { activity.findViewById<TextView>(id).let { it.visibility == View.VISIBLE && it.text == expected } }
    }

    @Test
    fun signInOpensChatOrShowsWhyNot() {
        // Reading the property starts a server if none runs, since another test may have stopped
        // it.
        TestBackend.server
        val screen = login()
        click(screen, R.id.loginButton)
        shownMessage(screen, R.id.errorText, "Enter your email and password.")

        type(screen, R.id.emailField to TestBackend.USER, R.id.passwordField to "wrong-password")
        click(screen, R.id.loginButton)
        shownMessage(screen, R.id.errorText, "Invalid email or password.")

        type(screen, R.id.passwordField to TestBackend.USER_PASSWORD)
        click(screen, R.id.loginButton)
        assertEquals(ChatActivity::class.java.name, nextStarted(screen).component!!.className)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun signInWithoutNetworkSaysSo() {
        // With nothing listening on the port, the request cannot connect, and the screen must show
        // the generic network line.
        TestBackend.stop()
        val screen = login()
        type(screen, R.id.emailField to TestBackend.USER, R.id.passwordField to TestBackend.USER_PASSWORD)
        click(screen, R.id.loginButton)
        shownMessage(screen, R.id.errorText, "Network error — check your connection and try again.")
    }

    /**
     * Opens a fresh sign-up screen, fills every field and submits. Confirm defaults to the
     * password, so only the rule under test fails.
     */
    private fun signup(email: String, password: String = "long-enough-1", confirm: String = password) =
        Robolectric.buildActivity(SignupActivity::class.java).setup().get().also {
            type(it, R.id.nameField to "Bea Beta", R.id.companyField to "Beta", R.id.emailField to email,
                R.id.passwordField to password, R.id.confirmField to confirm)
            click(it, R.id.signupButton)
        }

    @Test
    fun signUpLinkAndFieldRules() {
        val screen = login()
        click(screen, R.id.signupLink)
        assertEquals(SignupActivity::class.java.name, nextStarted(screen).component!!.className)

        shownMessage(signup("bea@beta.test", "short"), R.id.errorText, "Password must be at least 8 characters.")
        shownMessage(signup("bea@beta.test", confirm = "other-one-1"), R.id.errorText, "Passwords do not match.")
        shownMessage(signup("bea.beta.test"), R.id.errorText, "Enter a valid email address.")
    }

    @Test
    fun newCompanyGetsTrialAndChat() {
        TestBackend.server
        // A nanoTime-based domain makes the company new on each run, which the test expects to
        // yield a trial of 2000 credits.
        val screen = signup("bea@trial-${System.nanoTime()}.test")
        assertEquals(ChatActivity::class.java.name, nextStarted(screen).component!!.className)
        assertEquals(2000L, TestBackend.server.account(screen.findViewById<TextView>(R.id.emailField).text.toString())["credits"])
    }

    @Test
    fun existingCompanyAwaitsApprovalAndTakenEmailIsRefused() {
        TestBackend.server
        // Shares its domain with the seeded USER, so sign-up waits for approval; repeating the
        // same email then hits the duplicate rule.
        val email = "carl${System.nanoTime()}@acme.test"
        shownMessage(signup(email), R.id.errorText,
            "Request received — check your email for an approval link, then sign in.")
        assertEquals(true, TestBackend.server.account(email)["pending"])
        shownMessage(signup(email), R.id.errorText, "An account with this email already exists.")
    }

    @Test
    fun passwordResetFromSignIn() {
        TestBackend.server
        val signIn = login()
        click(signIn, R.id.forgotPasswordLink)
        val intent = nextStarted(signIn)
        val screen = Robolectric.buildActivity(ForgotPasswordActivity::class.java, intent).setup().get()
        // Counts existing requests first, because the server persists across tests; a blank email
        // must leave the count unchanged.
        val before = TestBackend.server.resetRequests().size

        click(screen, R.id.sendResetButton)
        shownMessage(screen, R.id.messageText, "Enter your email address.")
        assertEquals(before, TestBackend.server.resetRequests().size)

        type(screen, R.id.emailField to "someone@acme.test")
        click(screen, R.id.sendResetButton)
        shownMessage(screen, R.id.messageText, "If an account exists for someone@acme.test, a reset link is on its way.")
        assertEquals("someone@acme.test", TestBackend.server.resetRequests().last())
    }
}

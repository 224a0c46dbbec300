/*
 * Checks that the first API base refuses a direct connection, yet fetchMe still returns the
 * signed-in email, and that the second base is the local server's address.
 */
package ai.privavan.majichat

import java.io.IOException
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** MajicApi's failover: a dead first base, the stand-in backend second. */
@RunWith(RobolectricTestRunner::class)
class MajicApiTest {

    @Test
    fun deadFirstBaseFailsOverToTheNext() {
        val (dead, live) = MajicApi.GENERAL_API_BASES
        assertThrows(IOException::class.java) { URL("$dead/api/app/latest").openStream() }
        TestBackend.signIn()
        assertEquals(TestBackend.USER, MajicApi.fetchMe().email)
        assertEquals("http://127.0.0.1:${TestBackend.server.port()}", live)
    }
}

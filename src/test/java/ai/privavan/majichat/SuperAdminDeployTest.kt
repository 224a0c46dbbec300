/*
 * Checks SuperAdminDeployApi for two accounts. The admin is a super admin, can trigger staging and
 * production, and reads the runs back through status. The ordinary user is refused with HTTP 403.
 */
package ai.privavan.majichat

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 12: SuperAdminDeployApi's me, trigger and status. */
@RunWith(RobolectricTestRunner::class)
class SuperAdminDeployTest {

    @Test
    fun superAdminTriggersAndReadsTheRun() {
        TestBackend.signIn(TestBackend.ADMIN, TestBackend.ADMIN_PASSWORD)
        assertTrue(SuperAdminDeployApi.me()!!.isSuperAdmin)

        val trigger = SuperAdminDeployApi.trigger("staging")!!
        assertTrue(trigger.triggered)
        assertEquals("staging", trigger.environment)
        SuperAdminDeployApi.trigger("production")

        // Status since the staging dispatch time lists both runs, production first. With null it
        // returns only the latest run, which must match that first entry.
        val since = SuperAdminDeployApi.status(trigger.dispatchedAtUtc)
        assertEquals(listOf("deploy-production", "deploy-staging"), since.map { it.jobs.single().name })
        val latest = SuperAdminDeployApi.status(null).single()
        assertEquals(since.first().runId, latest.runId)
        assertEquals("completed", latest.status)
        // The run's htmlUrl must end with its own run id.
        assertTrue(latest.htmlUrl.endsWith("/runs/${latest.runId}"))
        assertEquals(listOf("Dispatch to production", "Deploy (stand-in: nothing deployed)"),
            latest.jobs.single().steps.map { it.name })
    }

    @Test
    fun othersAreRefused() {
        TestBackend.signIn()
        assertFalse(SuperAdminDeployApi.me()!!.isSuperAdmin)
        val refused = assertThrows(MajicApi.ApiException::class.java) { SuperAdminDeployApi.trigger("production") }
        assertEquals(403, refused.httpStatus)
    }
}

/*
 * Wraps the Super Admin endpoints: me reads the caller's identity, trigger posts an environment
 * name to start a deploy, and status fetches recent deploy runs. All three go through MajicApi's
 * JSON helpers and turn a null response into a null result or an empty list instead of throwing.
 * status flattens the nested runs, jobs and steps arrays into plain data classes.
 */
package ai.privavan.majichat

import org.json.JSONArray
import org.json.JSONObject

// Client for the Super Admin endpoints (/api/auth/me, /api/superadmin/deploy*).
object SuperAdminDeployApi {

    data class MeResult(val email: String, val isSuperAdmin: Boolean)

    data class TriggerResult(
        val triggered: Boolean,
        val environment: String,
        val dispatchedAtUtc: String,
    )

    data class DeployStep(val name: String, val status: String?, val conclusion: String?)

    data class DeployJob(
        val name: String,
        val status: String?,
        val conclusion: String?,
        val steps: List<DeployStep>,
    )

    data class DeployRun(
        val runId: Long,
        val status: String?,
        val conclusion: String?,
        val htmlUrl: String,
        val jobs: List<DeployJob>,
    )

    fun me(): MeResult? {
        val json = MajicApi.getJson("/api/auth/me") ?: return null
        /**
         * Missing fields fall back to defaults: an absent email becomes the empty string, and an
         * absent flag counts as not a super admin.
         */
        return MeResult(
            email = json.optString("email"),
            isSuperAdmin = json.optBoolean("isSuperAdmin", false),
        )
    }

    fun trigger(environment: String): TriggerResult? {
        val body = JSONObject().apply { put("environment", environment) }
        val json = MajicApi.postJson("/api/superadmin/deploy", body)
            ?: return null
        // A response without triggered reads as false, and one without environment echoes back the
        // requested value.
        return TriggerResult(
            triggered = json.optBoolean("triggered", false),
            environment = json.optString("environment", environment),
            dispatchedAtUtc = json.optString("dispatchedAtUtc", ""),
        )
    }

    // Up to three runs dispatched since the given time, or only the latest run
    // when no time is given.
    fun status(since: String?): List<DeployRun> {
        // For example, since = "X" requests ?since=X&take=3, while null requests ?take=1.
        val path = if (since != null) {
            "/api/superadmin/deploy/status?since=$since&take=3"
        } else {
            "/api/superadmin/deploy/status?take=1"
        }
        // A failed request gives the same empty list as a response with no runs.
        val json = MajicApi.getJson(path) ?: return emptyList()
        // Here and at each nested level, a missing array is treated as empty, so absent jobs or
        // steps yield empty lists rather than an error.
        val runs = json.optJSONArray("runs") ?: JSONArray()
        return (0 until runs.length()).map { i ->
            val r = runs.getJSONObject(i)
            // A missing runId becomes 0, and a missing htmlUrl becomes the empty string.
            DeployRun(
                runId = r.optLong("runId"),
                status = r.optStringOrNull("status"),
                conclusion = r.optStringOrNull("conclusion"),
                htmlUrl = r.optString("htmlUrl"),
                jobs = run {
                    val jobs = r.optJSONArray("jobs") ?: JSONArray()
                    (0 until jobs.length()).map { j ->
                        val job = jobs.getJSONObject(j)
                        DeployJob(
                            name = job.optString("name"),
                            status = job.optStringOrNull("status"),
                            conclusion = job.optStringOrNull("conclusion"),
                            steps = run {
                                val steps = job.optJSONArray("steps") ?: JSONArray()
                                (0 until steps.length()).map { s ->
                                    val step = steps.getJSONObject(s)
                                    DeployStep(
                                        name = step.optString("name"),
                                        status = step.optStringOrNull("status"),
                                        conclusion = step.optStringOrNull("conclusion"),
                                    )
                                }
                            },
                        )
                    }
                },
            )
        }
    }

    /**
     * isNull is true both for an absent key and for an explicit JSON null, so both map to Kotlin
     * null.
     */
    private fun JSONObject.optStringOrNull(key: String): String? =
        if (isNull(key)) null else optString(key, null)
}

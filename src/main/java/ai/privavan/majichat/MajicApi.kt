package ai.privavan.majichat

import android.util.Log
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.CookieHandler
import java.net.CookieManager
import java.net.CookiePolicy
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/**
 * Talks to the general API.
 *
 *   - Session auth = cookie, kept by a process-wide CookieManager that is
 *     installed as the default cookie handler.
 *   - Failover = the client moves on to the next base on any NETWORK error
 *     or 5xx. Any other status, including a 401, is returned from the first
 *     base that answers.
 */
object MajicApi {

    // Tried in order, most-preferred first.
    // The majic.apiBases system property (comma-separated) replaces them when it is set.
    val GENERAL_API_BASES = System.getProperty("majic.apiBases")?.split(",") ?: listOf(
        "https://api.service.example",
        "https://testapi.service.example",
    )

    private const val TAG = "MajicApi"
    private const val TIMEOUT_MS = 10_000

    /**
     * httpStatus stays -1 when no HTTP status applies.
     */
    class ApiException(message: String, val httpStatus: Int = -1) : Exception(message)
    class UnauthorizedException : Exception("unauthorized")

    data class Me(val email: String, val name: String?, val role: String, val canChat: Boolean)
    data class ChatTurn(val role: String, val content: String)
    data class ChatResponse(
        val reply: String,
        val routedTo: String,
        val node: String,
        val note: String?,
        val conversationId: String?,
    )

    /**
     * Process-wide cookie jar. Installed as the JVM default handler on
     * class init so it's in place before any request runs.
     */
    private val cookieManager: CookieManager by lazy {
        /**
         * A null store means the default in-memory store, so cookies do not outlive the process.
         * ACCEPT_ALL takes cookies from any host.
         */
        CookieManager(null, CookiePolicy.ACCEPT_ALL).also {
            CookieHandler.setDefault(it)
        }
    }

    init {
        // Touch the lazy now so setDefault() runs immediately.
        cookieManager
    }

    private fun callWithFallback(
        path: String,
        method: String = "GET",
        bodyJson: JSONObject? = null,
        formBody: String? = null,
        headers: Map<String, String> = emptyMap(),
    ): Pair<Int, String?> {
        var lastException: Exception? = null
        for (base in GENERAL_API_BASES) {
            try {
                val (status, body) = attempt(base, path, method, bodyJson, formBody, headers)
                // Any status below 500, including 4xx and the -1 that HttpURLConnection reports
                // for a non-HTTP reply, stops the loop and goes back to the caller.
                if (!isFailoverWorthy(status)) return Pair(status, body)
                lastException = ApiException("$status from $base", status)
                Log.w(TAG, "Failover-worthy response from $base$path: $status — trying next base")
            } catch (e: IOException) {
                lastException = e
                Log.w(TAG, "Network error from $base$path: ${e.message} — trying next base")
            }
        }
        // Reached only when every base failed. An IOException from the last base is rethrown as it
        // is, not wrapped. After a 5xx it is an ApiException carrying that status. An empty base
        // list gives "all bases failed".
        throw lastException ?: ApiException("all bases failed")
    }

    private fun isFailoverWorthy(status: Int): Boolean = status >= 500

    private fun attempt(
        base: String,
        path: String,
        method: String,
        bodyJson: JSONObject?,
        formBody: String?,
        headers: Map<String, String>,
    ): Pair<Int, String?> {
        (URL(base + path).openConnection() as HttpURLConnection).run {
            requestMethod = method
            connectTimeout = TIMEOUT_MS
            readTimeout = TIMEOUT_MS
            setRequestProperty("Accept", "application/json")
            // Caller headers come after Accept so they can replace it. Content-Type below is set
            // after them and overrides any caller value.
            headers.forEach { (k, v) -> setRequestProperty(k, v) }
            try {
                when {
                    bodyJson != null -> {
                        // Must be set before outputStream is requested, or the stream is refused.
                        // bodyJson wins when both bodies are given.
                        doOutput = true
                        setRequestProperty("Content-Type", "application/json")
                        // Closing the writer flushes and closes the request body before
                        // responseCode sends it.
                        OutputStreamWriter(outputStream, Charsets.UTF_8).use { it.write(bodyJson.toString()) }
                    }
                    formBody != null -> {
                        doOutput = true
                        setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                        OutputStreamWriter(outputStream, Charsets.UTF_8).use { it.write(formBody) }
                    }
                }
                val status = responseCode
                // errorStream is null when the server sent no error body, so body can be null even
                // for a failed status.
                val stream = if (status in 200..299) inputStream else errorStream
                val body = stream?.let { s -> BufferedReader(InputStreamReader(s, Charsets.UTF_8)).use { it.readText() } }
                return Pair(status, body)
            } finally {
                // Runs even when writing or reading throws, so the connection is released before
                // callWithFallback tries the next base.
                disconnect()
            }
        }
    }

    /**
     * The app-wide caller: GETs/POSTs a path, returns its JSON body, throws
     * [UnauthorizedException] on 401, [ApiException] on any other non-2xx
     * (using the body's `error` field as the message when present).
     * Failover rules inherited from [callWithFallback]: NETWORK/5xx only.
     */
    private fun api(path: String, method: String = "GET", bodyJson: JSONObject? = null, formBody: String? = null): JSONObject? {
        val (status, body) = callWithFallback(path, method, bodyJson, formBody)
        // Checked before the general non-2xx case so a 401 becomes UnauthorizedException and never
        // ApiException.
        if (status == 401) throw UnauthorizedException()
        if (status !in 200..299) {
            // A non-JSON error body or a missing "error" field falls back to the message "<status>
            // <body>".
            val err = body?.let { runCatching { JSONObject(it).optString("error", null) }.getOrNull() }
            throw ApiException(err ?: "$status ${body ?: ""}", status)
        }
        // A blank 2xx body and an unparsable one both return null, so callers must treat null as
        // "no usable JSON".
        if (body.isNullOrBlank()) return null
        return runCatching { JSONObject(body) }.getOrNull()
    }

    /** Email+password login; sends the credentials as JSON. */
    fun login(email: String, password: String) {
        val body = JSONObject().apply {
            put("email", email)
            put("password", password)
        }
        // The response is discarded. A 2xx here only means the session cookie was stored in
        // cookieManager.
        api("/api/auth/local-login", "POST", body)
    }

    fun fetchMe(): Me {
        val j = api("/api/auth/me") ?: throw ApiException("empty /api/auth/me response")
        return Me(
            email = j.optString("email"),
            name = j.takeIf { !it.isNull("name") }?.optString("name"),
            role = j.optString("role"),
            canChat = j.optBoolean("canChat", false),
        )
    }

    fun forgotPassword(email: String) {
        val body = JSONObject().apply { put("email", email) }
        api("/api/auth/forgot-password", "POST", body)
    }

    data class SignupResult(
        val ok: Boolean,
        val companyId: Int?,
        val enrollmentToken: String?,
        val plan: String?,
        val trialExpiresAt: String?,
        val isTrial: Boolean,
    )

    /**
     * Signs up a company. `plan` is always `pro_trial` from this app, and
     * `servicesRequested: ["chat"]` requests the chat service only.
     */
    fun signup(fullName: String, companyName: String, primaryDomain: String, email: String, password: String): SignupResult {
        val body = JSONObject().apply {
            put("companyName", companyName)
            put("primaryDomain", primaryDomain)
            put("signupName", fullName)
            put("signupEmail", email)
            put("password", password)
            put("plan", "pro_trial")
            put("servicesRequested", JSONArray().apply { put("chat") })
        }
        // callWithFallback (not api()) so every failure, 401 included, is
        // reported as an ApiException with the signup-specific message.
        val (status, raw) = callWithFallback("/api/clients/signup", "POST", body)
        if (status !in 200..299) {
            val err = raw?.let { runCatching { JSONObject(it).optString("error", null) }.getOrNull() }
            throw ApiException(err ?: "signup failed ($status)", status)
        }
        /**
         * A 2xx with an unreadable body still returns ok = true with every field null.
         */
        val j = raw?.let { runCatching { JSONObject(it) }.getOrNull() }
        return SignupResult(
            ok = true,
            companyId = j?.takeIf { it.has("companyId") }?.optInt("companyId"),
            enrollmentToken = j?.optString("enrollmentToken", null),
            plan = j?.optString("plan", null),
            trialExpiresAt = j?.optString("trialExpiresAt", null),
            // A response carrying an enrollment token is treated as a trial.
            isTrial = j?.has("enrollmentToken") ?: false,
        )
    }

    fun sendChat(message: String, history: List<ChatTurn>, conversationId: String?): ChatResponse {
        val jsonBody = JSONObject().apply {
            put("message", message)
            put("mode", "orc")
            put("history", JSONArray().apply {
                history.forEach { turn ->
                    put(JSONObject().apply {
                        put("role", turn.role)
                        put("content", turn.content)
                    })
                }
            })
            // Left out entirely, rather than sent as JSON null, when there is no conversation.
            if (conversationId != null) put("conversationId", conversationId)
        }
        val parsed = api("/api/chat/orc", "POST", jsonBody) ?: throw ApiException("empty chat response")
        return ChatResponse(
            reply = parsed.optString("reply", ""),
            routedTo = parsed.optString("routedTo", "orc"),
            node = parsed.optString("node", ""),
            note = parsed.takeIf { !it.isNull("note") }?.optString("note", null),
            conversationId = parsed.takeIf { !it.isNull("conversationId") }?.optString("conversationId", null),
        )
    }

    /**
     * Generic session-authed JSON calls for any other general-API endpoint.
     * All inherit the same failover + 401 rules as chat.
     */
    fun getJson(path: String): JSONObject? = api(path, "GET")

    fun postJson(path: String, bodyJson: JSONObject): JSONObject? = api(path, "POST", bodyJson)
}

package ai.privavan.majichat

import org.json.JSONArray
import org.json.JSONObject

/**
 * Data-source connectivity + sync.
 *
 * POSTs a batch to /api/v1/learning-sources/:category/sync with
 * `items: [{ itemId, title, at, content }]`. Connect/disconnect toggle a category's
 * connected state on the server.
 */
object LearningSourcesApi {

    /** A categoryState entry from GET /api/v1/learning-sources. */
    data class CategoryState(
        val category: String,
        val connected: Boolean,
        val lastSyncAt: String?,
        val itemCount: Int,
    )

    /** A single content item to sync. */
    data class SyncItem(
        val itemId: String,
        val title: String,
        val content: String,
        val atIso: String?,
    )

    /** List the categories for the current user. */
    fun list(): List<CategoryState> {
        /**
         * A missing response yields an empty list, the same as a user with no categories.
         */
        val r = MajicApi.getJson("/api/v1/learning-sources") ?: return emptyList()
        val arr = r.optJSONArray("categories") ?: return emptyList()
        val out = ArrayList<CategoryState>()
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            // lastSyncAt is checked with isNull first, because optString on a JSON null gives the
            // text "null" rather than null.
            out.add(
                CategoryState(
                    category = o.optString("category"),
                    connected = o.optBoolean("connected", false),
                    lastSyncAt = if (o.isNull("lastSyncAt")) null else o.optString("lastSyncAt", null),
                    itemCount = o.optInt("itemCount", 0),
                ),
            )
        }
        return out
    }

    /** Mark a category connected. */
    fun connect(category: String) {
        MajicApi.postJson("/api/v1/learning-sources/$category/connect", JSONObject())
    }

    /**
     * Mark a category disconnected. [purge] is passed to the server as
     * POST .../:category/disconnect?purge=true|false.
     */
    fun disconnect(category: String, purge: Boolean) {
        MajicApi.postJson("/api/v1/learning-sources/$category/disconnect?purge=$purge", JSONObject())
    }

    /**
     * POST a batch of items to .../:category/sync. Returns (imported, skipped), or (0, 0)
     * when there is nothing to send or no response.
     */
    fun sync(category: String, items: List<SyncItem>): Pair<Int, Int> {
        // An empty batch returns before any request is made.
        if (items.isEmpty()) return 0 to 0
        val arr = JSONArray()
        for (item in items) {
            arr.put(JSONObject().apply {
                put("itemId", item.itemId)
                put("title", item.title)
                put("content", item.content)
                // When atIso is null, "at" is left out rather than sent as null.
                if (item.atIso != null) put("at", item.atIso)
            })
        }
        // A missing response also yields (0, 0), so callers cannot tell it apart from nothing
        // being imported.
        val r = MajicApi.postJson(
            "/api/v1/learning-sources/$category/sync",
            JSONObject().put("items", arr),
        ) ?: return 0 to 0
        // Counts missing from the response default to 0.
        return r.optInt("imported", 0) to r.optInt("skipped", 0)
    }
}

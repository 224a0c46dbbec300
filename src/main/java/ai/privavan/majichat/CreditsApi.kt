package ai.privavan.majichat

import java.text.NumberFormat
import org.json.JSONObject

/** Reads the signed-in account's credits from GET /api/account/status. */
object CreditsApi {

    /** [account] is the status's account object; [upgradeUrl] is where credits are bought. */
    data class AccountStatus(val account: JSONObject?, val upgradeUrl: String?)

    fun fetchAccountStatus(): AccountStatus {
        val j = MajicApi.getJson("/api/account/status")
            ?: throw MajicApi.ApiException("empty /api/account/status response")
        return AccountStatus(
            account = j.optJSONObject("account"),
            upgradeUrl = if (j.isNull("upgradeUrl")) null else j.optString("upgradeUrl"),
        )
    }

    /** The credits the account can still spend, or null when there is no account or balance. */
    fun effectiveBalance(account: JSONObject?): Long? {
        if (account == null || account.isNull("creditBalance")) return null
        return account.optLong("creditBalance")
    }
}

/** Digits grouped as the default locale groups them, e.g. 12,500; plain digits if that fails. */
fun Long.toLocaleStringSafe(): String =
    try { NumberFormat.getNumberInstance().format(this) } catch (e: Exception) { toString() }

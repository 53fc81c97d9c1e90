package net.taltavia.runtera

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

data class AccountInfo(val fullName: String, val username: String)

sealed class TokenCheckResult {
    data class Valid(val info: AccountInfo) : TokenCheckResult()
    data object Invalid : TokenCheckResult()
    data object NetworkError : TokenCheckResult()
}

class AccountManager {
    /**
     * Blocking. The server's answer for the token decides Valid or Invalid; no answer is NetworkError.
     */
    fun checkToken(token: String): TokenCheckResult {
        val (code, body) = try {
            httpRequest(serverUrl("/api/account"), token)
        } catch (e: IOException) {
            return TokenCheckResult.NetworkError
        }
        if (code != 200) return TokenCheckResult.Invalid
        val account = JSONObject(body)
        return TokenCheckResult.Valid(AccountInfo(account.getString("full_name"), account.getString("username")))
    }
}

/**
 * The account of the token, or null when the server refuses it or can't be reached.
 */
suspend fun fetchAccountInfo(token: String): AccountInfo? = withContext(Dispatchers.IO) {
    (AccountManager().checkToken(token) as? TokenCheckResult.Valid)?.info
}

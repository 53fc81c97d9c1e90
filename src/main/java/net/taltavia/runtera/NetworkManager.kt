package net.taltavia.runtera

import org.json.JSONObject

/**
 * The server's reply to a post: whether it accepted the data, and its text.
 */
data class SyncResult(val success: Boolean, val message: String)

class NetworkManager {
    /**
     * Blocking; throws an IOException when the server can't be reached.
     */
    fun postHealthData(url: String, apiKey: String, snapshot: HealthSnapshot): SyncResult {
        val body = JSONObject()
            .put("date", snapshot.date)
            .put("weight_kg", snapshot.weightKg)
            .put("sleep_start", snapshot.sleepStart)
            .put("sleep_end", snapshot.sleepEnd)
            .put("morning_rhr", snapshot.morningRhr)
        val (code, text) = httpRequest(url, apiKey, body)
        return SyncResult(code == 200, text)
    }
}

package net.taltavia.runtera

import org.json.JSONObject

class ConfigManager {
    /**
     * Blocking. The API URL from the server's config, or null when the config can't be had.
     */
    fun fetchRunteraApiUrl(): String? = try {
        val (code, body) = httpRequest(serverUrl("/api/config"))
        if (code == 200) JSONObject(body).getString("runtera_api_url") else null
    } catch (e: Exception) {
        null
    }
}

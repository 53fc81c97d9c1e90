package net.taltavia.runtera

import android.content.Context

class PreferencesManager(context: Context) {
    private val prefs = context.getSharedPreferences("runtera", Context.MODE_PRIVATE)

    var apiUrl: String
        get() = prefs.getString("api_url", null) ?: serverUrl("/api/health")
        set(value) = prefs.edit().putString("api_url", value).apply()

    var apiKey: String
        get() = prefs.getString("api_key", null) ?: ""
        set(value) = prefs.edit().putString("api_key", value).apply()

    var syncHour: Int
        get() = prefs.getInt("sync_hour", 7)
        set(value) = prefs.edit().putInt("sync_hour", value).apply()

    var syncMinute: Int
        get() = prefs.getInt("sync_minute", 0)
        set(value) = prefs.edit().putInt("sync_minute", value).apply()

    var autoSyncEnabled: Boolean
        get() = prefs.getBoolean("auto_sync_enabled", false)
        set(value) = prefs.edit().putBoolean("auto_sync_enabled", value).apply()
}

package net.taltavia.runtera

import android.content.Context
import android.os.Build
import android.provider.Settings
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class DeviceRegistrationManager(private val context: Context) {
    /**
     * Registers this device with the API server under the token; true only when the server accepted it.
     */
    suspend fun registerCurrentToken(apiKey: String): Boolean = withContext(Dispatchers.IO) {
        val device = JSONObject()
            .put("device_id", Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID))
            .put("model", Build.MODEL)
        try {
            httpRequest(serverUrl("/api/devices"), apiKey, device).first == 200
        } catch (e: IOException) {
            false
        }
    }
}

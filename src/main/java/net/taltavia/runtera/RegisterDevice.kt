package net.taltavia.runtera

import android.content.Context

internal suspend fun registerDevice(
    context: Context,
    apiKey: String,
    deviceRegistered: (Boolean) -> Unit,
) {
    // Hands the registration result to the caller's flag.
    deviceRegistered(DeviceRegistrationManager(context).registerCurrentToken(apiKey))
}

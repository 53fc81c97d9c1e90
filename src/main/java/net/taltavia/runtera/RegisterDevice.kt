package net.taltavia.runtera

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun registerDevice(
    context: Context,
    apiKey: MutableState<String>,
    deviceRegistered: MutableState<Boolean>,
) {
    // Uses the key's value at call time and replaces the registration flag.
    deviceRegistered.value = DeviceRegistrationManager(context).registerCurrentToken(apiKey.value)
}

/*
 * Registers the current token using the key in Compose state and returns the success flag.
 */
package net.taltavia.runtera

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun registerDeviceToken(context: Context, apiKey: MutableState<String>): Boolean =
    DeviceRegistrationManager(context).registerCurrentToken(apiKey.value)

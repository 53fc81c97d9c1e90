/*
 * Runs token registration on the IO dispatcher, then back on the caller's context records the
 * result, clears the registering flag, picks a success or failure message and shows the dialog.
 */
package net.taltavia.runtera

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun syncDeviceRegistration(
    context: Context,
    apiKey: MutableState<String>,
    deviceRegistered: MutableState<Boolean>,
    isRegistering: MutableState<Boolean>,
    resultMessage: MutableState<String>,
    showDialog: MutableState<Boolean>,
) {
    // Registration runs off the main thread
    deviceRegistered.value = withContext(Dispatchers.IO) { registerDeviceToken(context, apiKey) }
    isRegistering.value = false
    resultMessage.value =
        if (deviceRegistered.value) {
            "リモート同期の登録が完了しました"
        } else {
            "リモート同期の登録に失敗しました"
        }
    // Set last, so the dialog opens with the message already in place.
    showDialog.value = true
}

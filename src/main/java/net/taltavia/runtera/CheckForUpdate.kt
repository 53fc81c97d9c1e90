/*
 * Raises the update dialog only when the check reports an update, storing its version, with a null
 * version becoming an empty string.
 */
package net.taltavia.runtera

import androidx.compose.runtime.MutableState

internal fun checkForUpdate(
    updateManager: UpdateManager,
    latestVersion: MutableState<String>,
    showUpdateDialog: MutableState<Boolean>,
) {
    val updateInfo = updateManager.checkForUpdate()
    if (updateInfo.hasUpdate) {
        latestVersion.value = updateInfo.latestVersion ?: ""
        showUpdateDialog.value = true
    }
}

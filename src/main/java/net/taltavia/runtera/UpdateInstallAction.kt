/*
 * Handles an update-install click. Without install permission it only opens the permission
 * settings; otherwise it sets isUpdating, runs the download and install on the IO dispatcher in
 * the given scope, and then clears the flag.
 */
package net.taltavia.runtera

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class UpdateInstallAction(
    private val updateManager: UpdateManager,
    private val scope: CoroutineScope,
    private val isUpdating: MutableState<Boolean>,
    private val updateProgressMessage: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        if (!updateManager.canInstallPackages()) {
            updateManager.openInstallPermissionSettings()
            return
        }
        isUpdating.value = true
        scope.launch {
            withContext(Dispatchers.IO) {
                // Progress and error callbacks both write the same message holder, so it shows
                // whichever message arrived last.
                updateManager.downloadAndInstall(
                    { message -> updateProgressMessage.value = message },
                    { errorMessage -> updateProgressMessage.value = errorMessage }
                )
            }
            isUpdating.value = false
        }
    }
}

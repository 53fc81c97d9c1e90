/*
 * Closes the update dialog by clearing its Compose visibility flag.
 */
package net.taltavia.runtera

import androidx.compose.runtime.MutableState

internal fun hideUpdateDialog(showUpdateDialog: MutableState<Boolean>) {
    showUpdateDialog.value = false
}

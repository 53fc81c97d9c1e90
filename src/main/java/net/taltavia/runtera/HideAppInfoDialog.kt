/*
 * Closes the app info dialog by clearing its Compose visibility flag.
 */
package net.taltavia.runtera

import androidx.compose.runtime.MutableState

internal fun hideAppInfoDialog(showAppInfoDialog: MutableState<Boolean>) {
    showAppInfoDialog.value = false
}

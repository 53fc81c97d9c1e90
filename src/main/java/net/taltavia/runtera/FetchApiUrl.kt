/*
 * Fetches the API URL; a non-null result updates both Compose state and preferences, while null
 * changes neither.
 */
package net.taltavia.runtera

import androidx.compose.runtime.MutableState

internal fun fetchApiUrl(
    prefsManager: PreferencesManager,
    apiUrl: MutableState<String>,
) {
    val fetchedUrl = ConfigManager().fetchRunteraApiUrl()
    if (fetchedUrl != null) {
        apiUrl.value = fetchedUrl
        prefsManager.apiUrl = fetchedUrl
    }
}

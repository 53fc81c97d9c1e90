/*
 * Posts a health snapshot to the given URL with the API key stored in preferences.
 */
package net.taltavia.runtera

internal fun postHealthData(
    networkManager: NetworkManager,
    freshUrl: String,
    prefsManager: PreferencesManager,
    snapshot: HealthSnapshot,
): SyncResult = networkManager.postHealthData(
    freshUrl,
    prefsManager.apiKey,
    snapshot
)

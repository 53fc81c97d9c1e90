/*
 * Checks the key held in Compose state through a new AccountManager.
 */
package net.taltavia.runtera

import androidx.compose.runtime.MutableState

internal fun checkApiKeyToken(apiKey: MutableState<String>): TokenCheckResult =
    AccountManager().checkToken(apiKey.value)

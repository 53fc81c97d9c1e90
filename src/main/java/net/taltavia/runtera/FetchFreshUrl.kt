/*
 * Fetches the API URL anew on each call; it may be null.
 */
package net.taltavia.runtera

internal fun fetchFreshUrl(): String? = ConfigManager().fetchRunteraApiUrl()

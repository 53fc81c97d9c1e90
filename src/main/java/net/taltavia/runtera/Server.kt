package net.taltavia.runtera

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Every address of the API server comes from here: the system property runtera.server, or this default.
 */
internal fun serverUrl(path: String): String = System.getProperty("runtera.server", "http://localhost:8080") + path

/**
 * Blocking. Sends the body as a JSON POST when one is given, else a GET, and returns the status code and
 * the response text.
 */
internal fun httpRequest(url: String, token: String? = null, body: JSONObject? = null): Pair<Int, String> {
    val connection = URL(url).openConnection() as HttpURLConnection
    connection.connectTimeout = 10_000
    connection.readTimeout = 10_000
    if (token != null) connection.setRequestProperty("Authorization", "Bearer $token")
    if (body != null) {
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        connection.outputStream.use { it.write(body.toString().toByteArray()) }
    }
    val code = connection.responseCode
    val stream = if (code < 400) connection.inputStream else connection.errorStream
    return code to (stream?.bufferedReader()?.use { it.readText() } ?: "")
}

// Stand-in for the app's API server, which can't be had here: a small HTTP server on 127.0.0.1 (the JDK's
// HttpServer). It keeps the accounts of a file (user name, password, full name, tab-separated), issues
// tokens from its token page and checks them, records device registrations and posted health data (and
// prints what it receives), serves the config's API URL, and the latest version and its APK from a folder
// of files named runtera-<version>.apk.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

class StubServer(accountsFile: File, private val apkDir: File, port: Int = 0) {
    private val accounts = accountsFile.readLines().filter { it.isNotBlank() }.map { it.split('\t') }.associateBy { it[0] }
    private val tokens = ConcurrentHashMap<String, String>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    /** What was received, each with the user name of its token. */
    val devices = CopyOnWriteArrayList<Pair<String, JSONObject>>()
    val healthRecords = CopyOnWriteArrayList<Pair<String, JSONObject>>()
    val url get() = "http://127.0.0.1:${server.address.port}"

    init {
        route("/token") { exchange, body ->
            if (exchange.requestMethod == "GET") return@route respond(exchange, 200, TOKEN_PAGE, "text/html; charset=utf-8")
            val form = body.split('&').associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
            val account = accounts[form["username"]]?.takeIf { it[1] == form["password"] }
                ?: return@route respond(exchange, 401, "ユーザー名またはパスワードが違います", "text/plain; charset=utf-8")
            val token = UUID.randomUUID().toString()
            tokens[token] = account[0]
            exchange.responseHeaders.add("Location", "runtera://token?token=$token")
            respond(exchange, 302, "")
        }
        route("/api/account") { exchange, _ ->
            val account = account(exchange) ?: return@route respond(exchange, 401, "{}")
            respond(exchange, 200, JSONObject().put("full_name", account[2]).put("username", account[0]).toString())
        }
        route("/api/devices") { exchange, body -> record(exchange, body, devices, "{}") }
        route("/api/health") { exchange, body -> record(exchange, body, healthRecords, "受信しました（${JSONObject(body).optString("date")}）") }
        route("/api/config") { exchange, _ -> respond(exchange, 200, JSONObject().put("runtera_api_url", "$url/api/health").toString()) }
        route("/api/version") { exchange, _ ->
            val (version, _) = latestApk() ?: return@route respond(exchange, 404, "{}")
            respond(exchange, 200, JSONObject().put("version", version).toString())
        }
        route("/api/apk") { exchange, _ ->
            val (_, file) = latestApk() ?: return@route respond(exchange, 404, "")
            exchange.sendResponseHeaders(200, file.length())
            exchange.responseBody.use { file.inputStream().copyTo(it) }
        }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun route(path: String, handler: (HttpExchange, String) -> Unit) = server.createContext(path) { exchange ->
        val body = exchange.requestBody.readBytes().decodeToString()
        println("[stub server] ${exchange.requestMethod} ${exchange.requestURI} $body")
        handler(exchange, body)
    }

    private fun account(exchange: HttpExchange): List<String>? =
        tokens[exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")]?.let { accounts[it] }

    private fun record(exchange: HttpExchange, body: String, into: MutableList<Pair<String, JSONObject>>, reply: String) {
        val account = account(exchange) ?: return respond(exchange, 401, "トークンが無効です", "text/plain; charset=utf-8")
        into += account[0] to JSONObject(body)
        respond(exchange, 200, reply, if (reply.startsWith("{")) "application/json" else "text/plain; charset=utf-8")
    }

    private fun respond(exchange: HttpExchange, code: Int, text: String, type: String = "application/json") {
        val bytes = text.toByteArray()
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun latestApk(): Pair<String, File>? = apkDir.listFiles().orEmpty()
        .mapNotNull { file -> Regex("runtera-([\\d.]+)\\.apk").matchEntire(file.name)?.let { it.groupValues[1] to file } }
        .maxByOrNull { (version, _) -> version.split('.').joinToString("") { it.padStart(5, '0') } }

    private companion object {
        const val TOKEN_PAGE = """<html><body><form method="post" action="/token">
<input name="username" placeholder="ユーザー名"><input name="password" type="password" placeholder="パスワード">
<button>トークンを発行</button></form></body></html>"""
    }
}

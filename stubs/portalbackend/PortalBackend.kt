// Stand-in for the portal's backend, which can't be had here: a small HTTP server on 127.0.0.1
// serving only what the app calls, from its own user list. Point the app at it by setting the
// Remote Config default pwa_wrapper_server_endpoint to endpoint.
//   POST api/customers/authentication/login      credentials -> ssoUrl + accountNumber, or 401
//   POST api/customers/authentication/pwalogin   credentials + AccountNumber -> token
//   GET  api/customers/<accountNumber>           OTAuthToken header -> globalClientId
//   POST visit?portalId=...                      -> Set-Cookie: otvs=<visit id>
//   POST api/events                              stores a tracking event
package portalbackend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

class PortalBackend {
    class User(val username: String, val password: String, val accountNumber: String, val globalClientId: String)

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val failedLogins = ConcurrentHashMap<String, Int>()
    private val tokens = ConcurrentHashMap<String, String>()
    val events = CopyOnWriteArrayList<JSONObject>()
    val baseUrl = "http://127.0.0.1:${server.address.port}/"
    val endpoint = "${baseUrl}api/"

    init {
        server.createContext("/") { exchange ->
            try {
                handle(exchange)
            } catch (e: Exception) {
                respond(exchange, 500, JSONObject().put("errorMessages", JSONArray().put(e.toString())))
            }
        }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val method = exchange.requestMethod
        val body = exchange.requestBody.bufferedReader().readText()
        when {
            method == "POST" && path == "/api/customers/authentication/login" -> login(exchange, JSONObject(body))
            method == "POST" && path == "/api/customers/authentication/pwalogin" -> nativeLogin(exchange, JSONObject(body))
            method == "GET" && path.startsWith("/api/customers/") -> customer(exchange, path.removePrefix("/api/customers/"))
            method == "POST" && path == "/visit" -> {
                exchange.responseHeaders.add("Set-Cookie", "otvs=${UUID.randomUUID()}; Path=/; HttpOnly")
                respond(exchange, 200, JSONObject())
            }
            method == "POST" && path == "/api/events" -> {
                events.add(JSONObject(body))
                respond(exchange, 200, JSONObject())
            }
            else -> respond(exchange, 404, JSONObject())
        }
    }

    private fun login(exchange: HttpExchange, request: JSONObject) {
        val username = request.optString("UserName").lowercase()
        val user = USERS.find { it.username == username }
        if (user != null && failedLogins.getOrDefault(username, 0) >= MAX_FAILED_LOGINS) {
            return respond(exchange, 401, lockedOut())
        }
        if (user == null || user.password != request.optString("Password")) {
            if (user != null && failedLogins.merge(username, 1, Int::plus)!! >= MAX_FAILED_LOGINS) {
                return respond(exchange, 401, lockedOut())
            }
            return respond(exchange, 401, JSONObject().put("isLockedOut", false).put("errorMessages",
                JSONArray().put("The username or password you entered is incorrect.").put("Passwords are case sensitive.")))
        }
        failedLogins.remove(username)
        val ticket = UUID.randomUUID()
        respond(exchange, 200, JSONObject()
            .put("ssoUrl", "${baseUrl}Portal/SSO?ticket=$ticket&returnurl=")
            .put("accountNumber", user.accountNumber))
    }

    private fun lockedOut() = JSONObject().put("isLockedOut", true).put("errorMessages", JSONArray()
        .put("Your account has been locked after too many attempts.")
        .put("Please call Customer Care at $CUSTOMER_CARE_NUMBER."))

    private fun nativeLogin(exchange: HttpExchange, request: JSONObject) {
        val user = USERS.find {
            it.username == request.optString("UserName").lowercase() && it.password == request.optString("Password") &&
                it.accountNumber == request.optString("AccountNumber")
        } ?: return respond(exchange, 401, JSONObject())
        val token = UUID.randomUUID().toString()
        tokens[token] = user.accountNumber
        respond(exchange, 200, JSONObject().put("token", token))
    }

    private fun customer(exchange: HttpExchange, accountNumber: String) {
        val token = exchange.requestHeaders.getFirst("OTAuthToken")
        val user = USERS.find { it.accountNumber == accountNumber }
        if (user == null || token == null || tokens[token] != accountNumber) {
            return respond(exchange, 401, JSONObject())
        }
        respond(exchange, 200, JSONObject().put("accountNumber", user.accountNumber).put("globalClientId", user.globalClientId))
    }

    private fun respond(exchange: HttpExchange, code: Int, body: JSONObject) {
        val bytes = body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    companion object {
        const val MAX_FAILED_LOGINS = 3
        const val CUSTOMER_CARE_NUMBER = "800-555-0199"

        val USERS = listOf(
            User("jane.doe@example.com", "Secret#123", "100234", "9f1c2e7a-5b1d-4c1e-8a55-1a2b3c4d5e6f"),
            User("john.roe@example.com", "Passw0rd!", "100871", "3b7d9a10-2c4e-4f6a-9b8c-7d6e5f4a3b2c")
        )
    }
}

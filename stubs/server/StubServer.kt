// Stand-in for the messenger server: https://chat.example on 127.0.0.1:443 (okhttp3 mockwebserver
// with TLS from stubs/server/chat.example.p12), REST routes in Routes.kt, realtime WebSocket in Hub.
package com.dranozo.messenger.stub

import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONArray
import org.json.JSONObject

object StubServer {
    private const val PASSWORD = "changeit"
    private var server: MockWebServer? = null

    /** stubs/ of the project; Maven and the launcher run from the project root. */
    val dir: File get() = File(System.getProperty("stubs.dir") ?: "stubs")

    /** Starts once per process; later calls do nothing. */
    @Synchronized
    fun start() {
        if (server != null) return
        State.load()
        val keys = KeyStore.getInstance("PKCS12").apply {
            File(dir, "server/chat.example.p12").inputStream().use { load(it, PASSWORD.toCharArray()) }
        }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, PASSWORD.toCharArray()) }
        val tls = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
        server = MockWebServer().apply {
            useHttps(tls.socketFactory, false)
            // WebSocket upgrades need HTTP/1.1.
            protocols = listOf(Protocol.HTTP_1_1)
            dispatcher = Routes
            start(InetAddress.getByName("127.0.0.1"), 443)
        }
    }

    /** Calls as the server saw them, oldest first: {call_id, caller_id, callee_id, kind, status, reason}. */
    fun calls(): List<JSONObject> = synchronized(State) {
        State.calls.values.sortedBy { it.id }.map {
            JSONObject().put("call_id", it.id).put("caller_id", it.caller).put("callee_id", it.callee)
                .put("kind", it.kind).put("status", it.state).put("reason", it.reason)
        }
    }

    /** How often the session [token] has asked for [request] ("GET /api/app/version") since the last reset. */
    fun asked(request: String, token: String?): Int = synchronized(State) { State.asked.count { it == "$token $request" } }

    /** Back to the seed data; open realtime sockets are dropped (clients reconnect and must log in again). */
    fun reset() {
        synchronized(State) {
            Hub.dropAll()
            State.load()
        }
    }
}

/** Realtime: every open socket with its user and session token; events go to a user's sockets. */
object Hub {
    private class Conn(var userId: Int = 0, var token: String = "", var away: Boolean = false)

    private val sockets = LinkedHashMap<WebSocket, Conn>()

    fun isOnline(userId: Int) = sockets.values.any { it.userId == userId && !it.away }

    fun hasSocket(userId: Int) = sockets.values.any { it.userId == userId }

    fun onlineIds() = sockets.values.filter { !it.away && it.userId > 0 }.map { it.userId }.toSet()

    /** Sends to every socket of the user, except those of the session [skipToken]. */
    fun push(userId: Int, event: JSONObject, skipToken: String? = null) {
        val text = event.toString()
        sockets.forEach { (ws, c) -> if (c.userId == userId && c.token != skipToken) ws.send(text) }
    }

    fun pushAll(userIds: Collection<Int>, build: (Int) -> JSONObject) = userIds.forEach { push(it, build(it)) }

    fun dropAll() {
        sockets.keys.toList().forEach { it.close(1001, "reset") }
        sockets.clear()
    }

    private fun presence(userId: Int, online: Boolean) {
        val u = State.users[userId] ?: return
        if (!online) u.lastSeen = now()
        val event = JSONObject().put("type", "presence").put("user_id", userId).put("online", online).put("last_seen", u.lastSeen)
        sockets.values.map { it.userId }.filter { it > 0 && it != userId }.toSet().forEach { push(it, event) }
    }

    private fun attach(ws: WebSocket, c: Conn, token: String) {
        val userId = State.tokens[token]
        if (userId == null) {
            ws.close(4001, "unauthorized")
            return
        }
        val wasOnline = isOnline(userId)
        c.userId = userId
        c.token = token
        ws.send(
            JSONObject().put("type", "hello").put("online", JSONArray(onlineIds()))
                .put("user", State.userJson(State.user(userId), userId)).toString(),
        )
        if (!wasOnline) presence(userId, true)
    }

    /** Listener for one upgrade request; the token may come with the request or in a first "auth" frame. */
    fun listener(requestToken: String?): WebSocketListener = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            synchronized(State) {
                val c = Conn()
                sockets[webSocket] = c
                if (requestToken != null) attach(webSocket, c, requestToken)
            }
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            synchronized(State) {
                val c = sockets[webSocket] ?: return
                val frame = runCatching { JSONObject(text) }.getOrNull() ?: return
                if (frame.optString("type") == "auth") {
                    attach(webSocket, c, frame.optString("token"))
                } else if (c.userId > 0) {
                    runCatching { onFrame(webSocket, c, frame) }
                }
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
            gone(webSocket)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = gone(webSocket)

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = gone(webSocket)
    }

    private fun gone(ws: WebSocket) {
        synchronized(State) {
            val c = sockets.remove(ws) ?: return
            if (c.userId > 0 && !c.away && !isOnline(c.userId)) presence(c.userId, false)
        }
    }

    private fun onFrame(ws: WebSocket, c: Conn, frame: JSONObject) {
        when (frame.optString("type")) {
            "ping" -> ws.send(JSONObject().put("type", "pong").toString())
            "typing" -> {
                val chat = State.chatOf(frame.optInt("chat_id"), c.userId)
                val event = JSONObject().put("type", "typing").put("chat_id", chat.id).put("user_id", c.userId)
                chat.members.filter { it != c.userId }.forEach { push(it, event) }
            }
            "read" -> Routes.markRead(
                State.chatOf(frame.optInt("chat_id"), c.userId),
                c.userId,
                frame.optInt("message_id").takeIf { it > 0 } ?: frame.optInt("last_read_id"),
            )
            "away" -> {
                val before = isOnline(c.userId)
                c.away = frame.optBoolean("away")
                if (before != isOnline(c.userId)) presence(c.userId, !before)
            }
        }
    }
}

package com.dranozo.messenger

import com.dranozo.messenger.api.Session
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/**
 * The other side of a conversation in tests: a seeded user logged in to the stand-in server over
 * HTTPS, calling its endpoints and (after [connect]) receiving its realtime events.
 */
class Peer(login: String, password: String) {
    private val client = OkHttpClient.Builder().readTimeout(10, TimeUnit.SECONDS).build()
    private val events = mutableListOf<JSONObject>()
    private var socket: WebSocket? = null
    lateinit var token: String
        private set
    var id = 0
        private set

    init {
        val data = call("POST", "/api/auth/login", JSONObject().put("username", login).put("password", password))
        token = data.getString("token")
        id = data.getJSONObject("user").getInt("id")
    }

    fun get(path: String) = call("GET", path, null)

    fun post(path: String, json: JSONObject? = JSONObject()) = call("POST", path, json)

    fun put(path: String, json: JSONObject? = JSONObject()) = call("PUT", path, json)

    fun patch(path: String, json: JSONObject? = JSONObject()) = call("PATCH", path, json)

    fun delete(path: String) = call("DELETE", path, null)

    /** Uploads a file as POST /api/media does for the app; returns the media JSON (its "id" goes into a message). */
    fun upload(name: String, bytes: ByteArray, mime: String, kind: String = "image"): JSONObject {
        val form = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("file", name, bytes.toRequestBody(mime.toMediaType()))
            .addFormDataPart("kind", kind)
            .build()
        return execute(request("/api/media").post(form).build())
    }

    /** Opens the peer's realtime socket and waits for the server's hello. */
    fun connect(): Peer {
        socket = client.newWebSocket(
            request("/api/ws").build(),
            object : WebSocketListener() {
                override fun onMessage(webSocket: WebSocket, text: String) {
                    synchronized(events) { events += JSONObject(text) }
                }
            },
        )
        awaitEvent("hello")
        return this
    }

    /** Takes the oldest unseen realtime event of [type], waiting up to [timeoutMs]. */
    fun awaitEvent(type: String, timeoutMs: Long = 5000): JSONObject {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            synchronized(events) {
                events.firstOrNull { it.optString("type") == type }?.let { events.remove(it); return it }
            }
            Thread.sleep(20)
        }
        throw AssertionError("$type not received within $timeoutMs ms")
    }

    /** Sends a client frame over the socket, e.g. {"type":"typing","chat_id":1}. */
    fun send(json: JSONObject) = socket?.send(json.toString()) ?: error("connect() first")

    fun close() {
        socket?.close(1000, null)
        socket = null
    }

    private fun request(path: String) = Request.Builder().url(Session.SERVER_URL + path).apply {
        if (::token.isInitialized) header("Authorization", "Bearer $token")
    }

    private fun call(method: String, path: String, json: JSONObject?): JSONObject {
        val body = json?.toString()?.toRequestBody("application/json; charset=utf-8".toMediaType())
        return execute(request(path).method(method, body).build())
    }

    private fun execute(request: Request): JSONObject = client.newCall(request).execute().use { response: Response ->
        val text = response.body?.string().orEmpty()
        if (!response.isSuccessful) {
            throw IOException("HTTP ${response.code}: " + (runCatching { JSONObject(text).getString("detail") }.getOrNull() ?: text))
        }
        if (text.isBlank()) JSONObject() else JSONObject(text)
    }
}

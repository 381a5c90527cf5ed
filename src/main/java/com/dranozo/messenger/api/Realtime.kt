package com.dranozo.messenger.api

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/**
 * The realtime connection: one WebSocket to the server while started, reopened with backoff when it
 * drops. Server events go out through [events] to Store.handle; read marks, typing and away status go
 * back over the same socket.
 */
object Realtime {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val _events = MutableSharedFlow<JSONObject>(extraBufferCapacity = 256)
    val events: Flow<JSONObject> = _events.asSharedFlow()

    private val _connected = MutableStateFlow(false)
    val connected: StateFlow<Boolean> = _connected.asStateFlow()

    private var started = false
    @Volatile private var socket: WebSocket? = null
    private var reconnect: Job? = null
    private var attempt = 0
    // Kept so a reopened socket tells the server the state the app is really in.
    @Volatile private var away = false

    // Ping frames keep idle sockets alive through NATs and let a dead link fail quickly.
    private val wsClient by lazy { Net.client.newBuilder().pingInterval(25, TimeUnit.SECONDS).build() }

    @Synchronized
    fun start() {
        if (started) return
        started = true
        attempt = 0
        connect()
    }

    @Synchronized
    fun stop() {
        started = false
        reconnect?.cancel()
        reconnect = null
        socket?.close(1000, null)
        socket = null
        _connected.value = false
    }

    fun read(chatId: Int, messageId: Int) {
        send(JSONObject().put("type", "read").put("chat_id", chatId).put("message_id", messageId))
    }

    fun typing(chatId: Int) {
        send(JSONObject().put("type", "typing").put("chat_id", chatId))
    }

    fun setAway(away: Boolean) {
        this.away = away
        send(JSONObject().put("type", "away").put("away", away))
    }

    // Not queued while offline: read marks also go over HTTP, typing and away are resent state.
    private fun send(json: JSONObject) {
        socket?.send(json.toString())
    }

    private fun url() = Session.baseUrl.trimEnd('/').replaceFirst("http", "ws") + "/api/ws"

    @Synchronized
    private fun connect() {
        if (!started || socket != null) return
        socket = wsClient.newWebSocket(Request.Builder().url(url()).build(), Listener())
    }

    // A late callback from a socket already replaced or stopped changes nothing. Synchronized so a
    // callback can't run ahead of connect() storing its socket.
    @Synchronized
    private fun current(ws: WebSocket) = ws === socket

    @Synchronized
    private fun dropped(ws: WebSocket) {
        if (ws !== socket) return
        socket = null
        _connected.value = false
        if (!started) return
        val wait = (1000L shl attempt.coerceAtMost(5)).coerceAtMost(30_000L)
        attempt++
        reconnect?.cancel()
        reconnect = scope.launch {
            delay(wait)
            connect()
        }
    }

    private class Listener : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            if (!current(webSocket)) return
            if (away) webSocket.send(JSONObject().put("type", "away").put("away", true).toString())
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            if (!current(webSocket)) return
            // Connected, and backoff restarted, only once the server talks (its hello): a socket it
            // closes at once for a stale token counts as a failed attempt.
            attempt = 0
            _connected.value = true
            val json = runCatching { JSONObject(text) }.getOrNull() ?: return
            // Blocking this socket's reader thread keeps events in order and drops none when the
            // collector falls behind.
            runBlocking { _events.emit(json) }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = dropped(webSocket)

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = dropped(webSocket)
    }
}

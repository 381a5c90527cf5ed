package com.dranozo.messenger.api

import android.app.Application
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.dranozo.messenger.MainActivity
import com.dranozo.messenger.Peer
import com.dranozo.messenger.data.Store
import com.dranozo.messenger.service.MessengerService
import com.dranozo.messenger.stub.StubServer
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** Issue 3: server events reach the open app through Realtime and Store. */
@RunWith(RobolectricTestRunner::class)
class RealtimeTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private var service: ServiceController<MessengerService>? = null

    @Before
    fun setUp() {
        StubServer.start()
        StubServer.reset()
        runBlocking { Api.login("alice", "alice123") }
    }

    @After
    fun tearDown() {
        service?.destroy()
        Realtime.stop()
        Store.reset()
    }

    @Test
    fun peerMessageReachesOpenAppAndSocketComesBack() {
        ActivityScenario.launch(MainActivity::class.java).use {
            // The app asks for MessengerService on start; it is run here as the OS would run it.
            val start = shadowOf(app).nextStartedService
            assertEquals(MessengerService::class.java.name, start.component?.className)
            service = Robolectric.buildService(MessengerService::class.java, start).create().startCommand(0, 1)
            compose.waitUntil(10_000) { Realtime.connected.value }

            saysBob("Новости по проекту")
            compose.waitUntil(10_000) { shown("Новости по проекту") }

            // The server drops every socket; Realtime comes back on its own with a fresh session.
            StubServer.reset()
            runBlocking { Api.login("alice", "alice123") }
            // The drop and the reconnect may both pass between two looks, so only the message is awaited:
            // with every socket dropped, it can reach the app only over a new one.
            saysBob("После переподключения")
            compose.waitUntil(20_000) { shown("После переподключения") }
        }
    }

    private fun saysBob(text: String) {
        Peer("bob", "bob123").post("/api/chats/1/messages", JSONObject().put("kind", "text").put("body", text))
    }

    private fun shown(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
}

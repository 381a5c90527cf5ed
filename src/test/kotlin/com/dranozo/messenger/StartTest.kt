package com.dranozo.messenger

import android.content.Intent
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.dranozo.messenger.api.Api
import com.dranozo.messenger.api.Session
import com.dranozo.messenger.data.Store
import com.dranozo.messenger.stub.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J1: the start shows login without a session, the chat list with one, and a notification's chat id opens it. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Before
    fun server() {
        StubServer.start()
        StubServer.reset()
        Store.reset()
    }

    @Test
    fun loggedOutShowsLogin() {
        ActivityScenario.launch(MainActivity::class.java).use {
            waitForText("Вход")
        }
    }

    @Test
    fun loggedInShowsChatListAndOpenChatExtraOpensThatChat() {
        runBlocking { Api.login("alice", "alice123") }
        ActivityScenario.launch(MainActivity::class.java).use {
            waitForText("Боб")
            waitForText("Привет, Боб!")
        }
        val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
            .putExtra(MainActivity.EXTRA_OPEN_CHAT, 1)
        ActivityScenario.launch<MainActivity>(intent).use {
            // The chat's first message shows only on the chat screen; the list previews the last one.
            waitForText("Привет, Алиса!")
            // Rotated, the chat stays open once: Back returns to the list.
            it.recreate()
            waitForText("Привет, Алиса!")
            it.onActivity { a -> a.onBackPressedDispatcher.onBackPressed() }
            compose.waitUntil(10_000) { compose.onAllNodes(hasContentDescription("Меню")).fetchSemanticsNodes().isNotEmpty() }
        }
    }

    private fun waitForText(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }
}

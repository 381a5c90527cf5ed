/*
 * These tests drive the start screen with no session: logging in after a refused password, and
 * registering with invite codes that the server refuses as used or unknown before a valid one is
 * accepted. Only the server and Store are reset; there is no login and no service, so MainActivity
 * opens on the login screen. Text fields are picked by their position among the inputs, and the
 * server's error texts are waited for as they appear on the screen.
 */
package com.dranozo.messenger.ui

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.dranozo.messenger.MainActivity
import com.dranozo.messenger.api.Api
import com.dranozo.messenger.api.Session
import com.dranozo.messenger.data.Store
import com.dranozo.messenger.stub.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J2, J3: login and registration from the start screen; the server's refusals are shown as sent. */
@RunWith(RobolectricTestRunner::class)
class LoginScreenTest {
    /**
     * Unlike the other UI tests, this rule logs no one in, so the activity starts on the login
     * screen.
     */
    @get:Rule(order = 0)
    val server = object : ExternalResource() {
        override fun before() {
            StubServer.start()
            StubServer.reset()
            Store.reset()
        }
    }

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun logInAfterWrongPasswordShowsServerError() {
        field(0).performTextInput("alice")
        field(1).performTextInput("wrong")
        compose.onNodeWithText("Войти").performClick()
        // The server's refusal is shown as text on the screen.
        waitForText("Неверный логин или пароль")

        // Only the password field is replaced; the login stays as it was typed.
        field(1).performTextReplacement("alice123")
        compose.onNodeWithText("Войти").performClick()
        // Chats loading into Store shows that the login succeeded and the first load ran.
        compose.waitUntil(10_000) { Store.chats.value.isNotEmpty() }
        waitForText("Боб")
        compose.onNodeWithContentDescription("Новый чат").assertExists()
        assertEquals("alice", Session.username)
    }

    @Test
    fun registerWithInviteRefusesUsedAndUnknownCodes() {
        // INVITE-1 is taken by someone else first; only the session it leaves behind is dropped.
        runBlocking { Api.register("erin", "erin1234", "Эрин", "INVITE-1") }
        Session.clear()

        compose.onNodeWithText("Нет аккаунта? Регистрация").performClick()
        field(0).performTextInput("dave")
        field(1).performTextInput("Давид")
        field(2).performTextInput("dave1234")
        field(3).performTextInput("INVITE-1")
        // The button may lie below the visible part of the form, so it is scrolled into view
        // before the click.
        compose.onNodeWithText("Зарегистрироваться").performScrollTo().performClick()
        waitForText("Код приглашения уже использован")

        // A code the server does not know gets its own, different error.
        field(3).performTextReplacement("ABCD-EFGH-IJKL")
        compose.onNodeWithText("Зарегистрироваться").performScrollTo().performClick()
        waitForText("Неверный код приглашения")

        // A fresh code finally registers: the session starts, the empty chat list shows, and the
        // entered display name is kept.
        field(3).performTextReplacement("INVITE-2")
        compose.onNodeWithText("Зарегистрироваться").performScrollTo().performClick()
        compose.waitUntil(10_000) { Session.isLoggedIn() }
        waitForText("Чатов пока нет — начните новый")
        assertEquals("Давид", Session.displayName)
    }

    // Fields in screen order: login, (name), password, (invite code); their labels are not spelled out here.
    private fun field(i: Int) = compose.onAllNodes(hasSetTextAction())[i]

    private fun waitForText(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    }
}

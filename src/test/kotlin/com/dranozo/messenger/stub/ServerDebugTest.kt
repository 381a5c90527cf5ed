package com.dranozo.messenger.stub

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.printToString
import com.dranozo.messenger.MainActivity
import com.dranozo.messenger.api.Api
import com.dranozo.messenger.api.Session
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ServerDebugTest {
    @get:Rule(order = 0)
    val server = object : ExternalResource() {
        override fun before() { StubServer.start(); StubServer.reset() }
    }

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun debug() {
        println("DBG erin: " + runCatching { runBlocking { Api.register("erin", "erin1234", "Эрин", "INVITE-1") } })
        Session.clear()
        println("DBG dave: " + runCatching { runBlocking { Api.register("dave", "dave1234", "Давид", "INVITE-1") } })
        Session.clear()
        compose.onNodeWithText("Нет аккаунта? Регистрация").performClick()
        val f = { i: Int -> compose.onAllNodes(hasSetTextAction())[i] }
        f(0).performTextInput("dave")
        f(1).performTextInput("Давид")
        f(2).performTextInput("dave1234")
        f(3).performTextInput("INVITE-1")
        compose.onNodeWithText("Зарегистрироваться").performClick()
        Thread.sleep(2000)
        compose.waitForIdle()
        println("DBG tree: " + compose.onRoot().printToString())
    }
}

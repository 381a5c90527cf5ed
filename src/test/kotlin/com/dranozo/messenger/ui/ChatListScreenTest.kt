/*
 * These tests check the chat list as the logged-in user sees it: live previews, the unread count,
 * the online mark, newest-first order, deleting a chat for one side or for both, and opening or
 * creating a DM from user search. Other accounts act as Peer objects over the REST API while the
 * test waits on the composed list. Where a test makes outside changes, it first waits on
 * awaitStartupLoads, so that its changes land on top of the app's finished first loads.
 */
package com.dranozo.messenger.ui

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import com.dranozo.messenger.MainActivity
import com.dranozo.messenger.Peer
import com.dranozo.messenger.api.Api
import com.dranozo.messenger.awaitStartupLoads
import com.dranozo.messenger.data.Store
import com.dranozo.messenger.service.MessengerService
import com.dranozo.messenger.stub.StubServer
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ServiceController

/** J5, J6, J7 as alice: the live chat list, deleting chats, starting a chat with a found user. */
@RunWith(RobolectricTestRunner::class)
class ChatListScreenTest {
    private lateinit var service: ServiceController<MessengerService>

    /**
     * The outer rule logs in and starts the service before the activity launches, so the list is
     * shown straight away.
     */
    @get:Rule(order = 0)
    val session = object : ExternalResource() {
        override fun before() {
            StubServer.start()
            StubServer.reset()
            Store.reset()
            runBlocking { Api.login("alice", "alice123") }
            // As the OS does after MessengerService.start: the realtime link comes up.
            service = Robolectric.buildService(MessengerService::class.java).create().startCommand(0, 1)
        }

        // Runs after the activity has been torn down, since this is the outer rule.
        override fun after() {
            service.destroy()
            Store.reset()
        }
    }

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun listShowsPreviewUnreadOnlineAndNewestFirstLive() {
        waitFor(hasText("Боб") and hasText("Вы: Привет, Боб!"))
        compose.awaitStartupLoads(service.get())
        // Carol connects, so that her row can show the online mark.
        val carol = Peer("carol", "carol123").apply { connect() }
        // Opens a DM between Carol and user id 1, the account logged in here.
        val dm = carol.post("/api/chats/dm", JSONObject().put("user_id", 1)).getInt("id")
        carol.post("/api/chats/$dm/messages", JSONObject().put("kind", "text").put("body", "Привет от Карины"))

        // A single row must hold the name, the preview, the unread count of 1 and the online mark.
        waitFor(hasText("Карина") and hasText("Привет от Карины") and hasText("1") and hasContentDescription("в сети"))
        // Reads the top edge of the first node with that text; a smaller value means higher on the
        // screen.
        val top = { name: String -> compose.onNode(hasText(name)).fetchSemanticsNode().boundsInRoot.top }
        // The chat that received the newer message moves above Боб.
        assertTrue(top("Карина") < top("Боб"))
        // Bob never connects in this test, so his row must not carry the online mark.
        compose.onNode(hasText("Боб") and hasContentDescription("в сети")).assertDoesNotExist()
    }

    @Test
    fun deleteChatForMeAndForAll() {
        waitFor(hasText("Боб"))
        compose.awaitStartupLoads(service.get())
        val carol = Peer("carol", "carol123")
        carol.post("/api/chats/dm", JSONObject().put("user_id", 1))
        // Pulls Carol's new DM into Store directly instead of waiting for it to arrive some other
        // way.
        runBlocking { Store.refreshChats() }
        waitFor(hasText("Карина"))

        compose.onNodeWithText("Боб").performTouchInput { longClick() }
        compose.onNodeWithText("Удалить у меня").performClick()
        waitGone(hasText("Боб"))
        // "Удалить у меня" removes the chat only on this side; Bob still has his one chat.
        assertEquals(1, Peer("bob", "bob123").get("/api/chats").getJSONArray("chats").length())

        compose.onNodeWithText("Карина").performTouchInput { longClick() }
        compose.onNodeWithText("Xoá cho tất cả").performClick()
        waitGone(hasText("Карина"))
        // The delete-for-all choice removes the chat on Carol's side as well.
        assertEquals(0, carol.get("/api/chats").getJSONArray("chats").length())
    }

    @Test
    fun chatDeletedElsewhereLeavesList() {
        waitFor(hasText("Боб"))
        compose.awaitStartupLoads(service.get())
        // The delete comes from the other side with scope=all. The list must drop the row with no
        // user action.
        Peer("bob", "bob123").delete("/api/chats/1?scope=all")
        waitGone(hasText("Боб"))
    }

    @Test
    fun newChatFindsUserAndOpensOrCreatesDm() {
        compose.awaitStartupLoads(service.get())
        compose.onNodeWithContentDescription("Новый чат").performClick()
        // A partial name is enough: "Кар" finds Карина.
        compose.onNode(hasSetTextAction()).performTextInput("Кар")
        waitFor(hasText("Карина"))
        compose.onNodeWithText("Карина").performClick()
        // Both conditions are checked, because the new chat can reach Store and become active in
        // either order.
        compose.waitUntil(10_000) { Store.chats.value.any { it.peer?.id == 3 } && Store.activeChatId > 0 }
        val created = Store.chats.value.first { it.peer?.id == 3 }.id
        assertEquals(created, Store.activeChatId)

        // The existing DM with Боб is opened, not doubled.
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.onNodeWithContentDescription("Новый чат").performClick()
        // Searching by login also finds Боб.
        compose.onNode(hasSetTextAction()).performTextInput("bob")
        waitFor(hasText("Боб"))
        compose.onNodeWithText("Боб").performClick()
        compose.waitUntil(10_000) { Store.activeChatId == 1 }
        // Picking Боб reopens chat 1, so the list still holds a single chat with peer id 2.
        assertEquals(1, Store.chats.value.count { it.peer?.id == 2 })
    }

    private fun waitFor(matcher: SemanticsMatcher) = compose.waitUntil(10_000) {
        compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Polls until no node matches; used after deletions.
     */
    private fun waitGone(matcher: SemanticsMatcher) = compose.waitUntil(10_000) {
        compose.onAllNodes(matcher).fetchSemanticsNodes().isEmpty()
    }
}

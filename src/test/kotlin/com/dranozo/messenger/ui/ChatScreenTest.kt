/*
 * These tests exercise the chat screen of the DM with Боб: paging and day separators, read marks,
 * typing and online status, drafts, plain and end-to-end encrypted sending, the message menu,
 * search into unloaded history, errors shown on the screen, and sending while the list is scrolled
 * up. Bob is a connected Peer: his REST calls and socket messages play the other side, and
 * awaitEvent reads what this client sends him. openBobChat waits for the realtime link before
 * opening the chat. Assertions check the UI and also what the server holds, through messagesOf and
 * waitServerLast.
 */
package com.dranozo.messenger.ui

import android.Manifest
import android.util.Base64
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.dranozo.messenger.MainActivity
import com.dranozo.messenger.Peer
import com.dranozo.messenger.api.Api
import com.dranozo.messenger.api.Realtime
import com.dranozo.messenger.awaitStartupLoads
import com.dranozo.messenger.crypto.E2E
import com.dranozo.messenger.data.Store
import com.dranozo.messenger.service.MessengerService
import com.dranozo.messenger.stub.StubServer
import java.security.KeyPairGenerator
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config

/** J8–J11 as alice in her DM with Боб (chat 1, seed messages 1 from bob and 2 from alice). */
@RunWith(RobolectricTestRunner::class)
class ChatScreenTest {
    private lateinit var service: ServiceController<MessengerService>
    /**
     * Created in before() and closed in after(), so every test gets a freshly connected Bob.
     */
    private lateinit var bob: Peer

    @get:Rule(order = 0)
    val session = object : ExternalResource() {
        override fun before() {
            StubServer.start()
            StubServer.reset()
            Store.reset()
            runBlocking { Api.login("alice", "alice123") }
            // Bob connects before the service starts, so he is already online when a chat opens.
            bob = Peer("bob", "bob123").connect()
            service = Robolectric.buildService(MessengerService::class.java).create().startCommand(0, 1)
        }

        override fun after() {
            service.destroy()
            // Closed after the service is destroyed and before Store is reset.
            bob.close()
            Store.reset()
        }
    }

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun openChatPagesDaysReadMarkPeerStatusAndDraft() {
        // Together with the two seed messages, the chat then holds 57. A first page of 50 leaves 7
        // for the fetch that scrolling to the top triggers.
        repeat(55) { bob.post("/api/chats/1/messages", JSONObject().put("kind", "text").put("body", "Сообщение $it")) }
        openBobChat()
        waitFor(hasText("Сообщение 54"))
        // Opening reads the chat up to its last message.
        assertEquals(57, bob.awaitEvent("read").getInt("last_read_id"))
        waitFor(hasText("в сети"))
        // A single typing event is sent. The indicator must appear and then clear by itself, since
        // nothing further is sent.
        bob.send(JSONObject().put("type", "typing").put("chat_id", 1))
        waitFor(hasText("печатает…"))
        waitGone(hasText("печатает…"))

        // Only the last page is loaded; scrolling to its top fetches the older one.
        assertEquals(50, Store.messages.value[1]!!.size)
        val list = hasScrollToIndexAction() and hasAnyDescendant(hasText("Сообщение 54"))
        // Scrolling to index 0 of the list that holds the newest message triggers the load of the
        // older page.
        compose.onNode(list).performScrollToIndex(0)
        compose.waitUntil(10_000) { Store.messages.value[1]!!.size == 57 }
        // The list is matched again by a message it now holds. Scrolling to its top shows the seed
        // messages.
        compose.onNode(hasScrollToIndexAction() and hasAnyDescendant(hasText("Сообщение 5"))).performScrollToIndex(0)
        waitFor(hasText("Привет, Алиса!"))
        // One separator for the day, above its first message, not one per message.
        assertEquals(1, compose.onAllNodes(hasText(formatDayLabel(Store.messages.value[1]!![0].createdAt))).fetchSemanticsNodes().size)

        // The draft stays with the chat.
        compose.onNode(hasSetTextAction()).performTextInput("черновик")
        // Going back leaves the chat, and Store.activeChatId drops to 0.
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.waitUntil(10_000) { Store.activeChatId == 0 }
        openBobChat()
        waitFor(hasSetTextAction() and hasText("черновик"))
    }

    @Test
    fun sendTextPlainThenEncryptedOnceBothHaveKeys() {
        openBobChat()
        // Local keys must exist first. Until Bob publishes a bundle, texts go out without
        // encryption and carry e2e_v 0.
        compose.waitUntil(10_000) { E2E.hasLocalKeys(compose.activity) }
        send("Открытый текст")
        var last = waitServerLast { it.optString("body") == "Открытый текст" }
        assertEquals(0, last.optInt("e2e_v"))

        // Боб publishes keys: the next text goes out encrypted and is shown decrypted here.
        val pub = KeyPairGenerator.getInstance("X25519").generateKeyPair().public.encoded
        val key = Base64.encodeToString(pub, Base64.NO_WRAP)
        bob.put(
            "/api/keys/bundle",
            JSONObject().put("device_id", "bob-1").put("identity_pub", key).put("signed_prekey_pub", key)
                .put("signed_prekey_sig", key).put("one_time_prekeys", JSONArray()),
        )
        send("Тайное слово")
        last = waitServerLast { it.optInt("e2e_v") == 1 }
        // The server's copy must not contain the plaintext, yet the bubble shows it decrypted.
        assertFalse(last.toString().contains("Тайное слово"))
        waitFor(hasText("Тайное слово"))
    }

    @Test
    fun replyEditForwardPinInfoAndDelete() {
        compose.awaitStartupLoads(service.get())
        // Carol's DM exists so that Карина can be picked as the forward target.
        val carolDm = Peer("carol", "carol123").post("/api/chats/dm", JSONObject().put("user_id", 1)).getInt("id")
        runBlocking { Store.refreshChats() }
        openBobChat()

        menu("Привет, Боб!", "Изменить")
        compose.onNode(hasSetTextAction() and hasText("Привет, Боб!")).performTextReplacement("Привет, Боб! Как дела?")
        // In edit mode the send button saves the change to the existing message.
        compose.onNodeWithContentDescription("Отправить").performClick()
        waitFor(hasText("Привет, Боб! Как дела?"))

        menu("Привет, Алиса!", "Переслать")
        compose.onNodeWithText("Карина").performClick()
        // The forwarded text must reach Carol's DM on the server.
        compose.waitUntil(10_000) { messagesOf(Peer("carol", "carol123"), carolDm).any { it.optString("body") == "Привет, Алиса!" } }

        menu("Привет, Алиса!", "О сообщении")
        // The info dialog lists who read the message, here as "@alice".
        waitFor(hasText("Прочитано: @alice", substring = true))
        compose.onNodeWithText("Закрыть").performClick()

        // Two pins for both sides, jumping between them, then one unpinned again.
        menu("Привет, Алиса!", "Закрепить")
        compose.onNodeWithText("Для обоих").performClick()
        waitFor(hasText("Закреплённое 1/1", substring = true))
        menu("Привет, Боб! Как дела?", "Закрепить")
        compose.onNodeWithText("Для обоих").performClick()
        // With two pins the bar reads 1/2, and "Следующее" moves it to 2/2. Unpinning one brings
        // the count back to 1/1.
        waitFor(hasText("Закреплённое 1/2", substring = true))
        compose.onNodeWithContentDescription("Следующее").performClick()
        waitFor(hasText("Закреплённое 2/2", substring = true))
        menu("Привет, Алиса!", "Открепить")
        compose.onNodeWithText("У всех").performClick()
        waitFor(hasText("Закреплённое 1/1", substring = true))

        menu("Привет, Алиса!", "Ответить")
        waitFor(hasText("Ответ"))
        send("Ответ тебе")
        // The reply is linked to message 1, Bob's seed greeting.
        assertEquals(1, waitServerLast { it.optString("body") == "Ответ тебе" }.getJSONObject("reply_to").getInt("id"))

        menu("Ответ тебе", "Удалить")
        compose.onNodeWithText("Удалить у меня").performClick()
        waitGone(hasText("Ответ тебе"))
        // Deleting only for this side leaves Bob's copy on the server.
        assertTrue(messagesOf(bob, 1).any { it.optString("body") == "Ответ тебе" })
        menu("Привет, Боб! Как дела?", "Удалить")
        // Here the dialog's plain "Удалить" choice must remove the message for Bob too, as the
        // check below shows.
        compose.onNodeWithText("Удалить").performClick()
        // The pin bar is excluded because it could still show the same text.
        waitGone(hasText("Привет, Боб! Как дела?") and !hasText("Закреплённое", substring = true))
        // Passes when Bob's copy is either gone or marked as deleted.
        assertFalse(messagesOf(bob, 1).any { it.optString("body").startsWith("Привет, Боб") && !it.optBoolean("deleted") })
    }

    @Test
    fun searchFindsUnloadedMessageAndJumpsToIt() {
        // Fifty-five new messages push the seed greeting out of the loaded page of 50.
        repeat(55) { bob.post("/api/chats/1/messages", JSONObject().put("kind", "text").put("body", "Сообщение $it")) }
        openBobChat()
        waitFor(hasText("Сообщение 54"))
        compose.onNodeWithContentDescription("Поиск").performClick()
        // The search field is the text field in the top bar, above the message input.
        val fields = compose.onAllNodes(hasSetTextAction())
        // Takes the index of the text field with the smallest top edge.
        val top = fields.fetchSemanticsNodes().withIndex().minBy { it.value.boundsInRoot.top }.index
        // The lowercase query finds "Алиса" in the greeting.
        fields[top].performTextInput("алиса")
        waitFor(hasText("Привет, Алиса!"))
        compose.onNodeWithText("Привет, Алиса!").performClick()
        waitGone(hasText("Поиск"))
        // Jumping to the result loads message 1 into Store even though it was not on the loaded
        // page.
        compose.waitUntil(10_000) { Store.messages.value[1]!!.any { it.id == 1 } }
        waitFor(hasText("Привет, Алиса!"))
        compose.onNodeWithText("Привет, Алиса!").assertExists()
    }

    @Test
    fun mistakeReportedOnTheChatScreenShowsThere() {
        // Granted so that the recorder starts without a prompt. The error comes from the take
        // being too short, not from a missing permission.
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        openBobChat()
        // Released at once: the note is too short to send.
        compose.onNodeWithContentDescription("Голосовое сообщение").performClick()
        compose.onNodeWithText("Отправить").performClick()
        waitFor(hasText("Слишком короткая запись"))
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp")
    fun sendIsTappedWithTheListScrolledUp() {
        repeat(30) { bob.post("/api/chats/1/messages", JSONObject().put("kind", "text").put("body", "Сообщение $it")) }
        openBobChat()
        waitFor(hasText("Сообщение 29"))
        // Moving away from the bottom brings up the "Вниз" button. The send tap must still reach
        // the server.
        compose.onNode(hasScrollToIndexAction()).performScrollToIndex(5)
        waitFor(hasContentDescription("Вниз"))
        send("Снизу не закрыто")
        waitServerLast { it.optString("body") == "Снизу не закрыто" }
    }

    private fun openBobChat() {
        waitFor(hasText("Боб"))
        // Waits for the realtime link, so read marks, typing and events from Bob flow once the
        // chat is open.
        compose.waitUntil(10_000) { Realtime.connected.value }
        compose.onNodeWithText("Боб").performClick()
        // Chat 1 must be active and its messages loaded before a test acts on it.
        compose.waitUntil(10_000) { Store.activeChatId == 1 && Store.messages.value[1] != null }
    }

    private fun send(text: String) {
        compose.onNode(hasSetTextAction()).performTextInput(text)
        compose.onNodeWithContentDescription("Отправить").performClick()
    }

    /** Opens a message's menu with a tap and picks an action. */
    private fun menu(message: String, action: String) {
        // The pinned bar may show the same text; the bubble is the other node.
        val bubble = hasText(message) and !hasText("Закреплённое", substring = true)
        waitFor(bubble)
        compose.onNode(bubble).performClick()
        compose.onNodeWithText(action).performClick()
    }

    private fun messagesOf(peer: Peer, chatId: Int): List<JSONObject> {
        // The messages as this peer sees them on the server, from a plain GET with no paging
        // parameters.
        val arr = peer.get("/api/chats/$chatId/messages").getJSONArray("messages")
        return List(arr.length()) { arr.getJSONObject(it) }
    }

    private fun waitServerLast(test: (JSONObject) -> Boolean): JSONObject {
        var found: JSONObject? = null
        // found is set inside the polled block. If the timeout passes, waitUntil throws before the
        // !! is reached.
        compose.waitUntil(10_000) {
            // Only the server's last message is tested, not any earlier one.
            found = messagesOf(bob, 1).lastOrNull()?.takeIf(test)
            found != null
        }
        return found!!
    }

    private fun waitFor(matcher: SemanticsMatcher) = compose.waitUntil(10_000) {
        compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()
    }

    private fun waitGone(matcher: SemanticsMatcher) = compose.waitUntil(10_000) {
        compose.onAllNodes(matcher).fetchSemanticsNodes().isEmpty()
    }
}

/*
 * Robolectric tests of MessengerService's chat notifications against StubServer: alice is logged
 * in, and the service runs with Realtime connected and chats loaded, while bob posts to chat 1 as
 * a Peer. A chat's notification has id 2000 plus the chat id, so chat 1's is 2001, and the tests
 * read its MessagingStyle history. Actions are fired as their PendingIntents with a RemoteInput
 * result filled in, and the main looper is idled after each. waitFor then polls until the
 * service's network work has landed.
 */
package com.dranozo.messenger.service

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.RemoteInput
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.test.core.app.ApplicationProvider
import com.dranozo.messenger.MainActivity
import com.dranozo.messenger.Peer
import com.dranozo.messenger.api.Api
import com.dranozo.messenger.api.Realtime
import com.dranozo.messenger.data.Incoming
import com.dranozo.messenger.data.Store
import com.dranozo.messenger.stub.StubServer
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** J31, J32: the service turns messages into per-chat notifications; replies and read marks from them. */
@RunWith(RobolectricTestRunner::class)
class MessengerServiceTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * A getter, so each use takes a fresh shadow of the NotificationManager.
     */
    private val nm get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    private lateinit var service: ServiceController<MessengerService>
    private lateinit var bob: Peer

    @Before
    fun setUp() {
        StubServer.start()
        StubServer.reset()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        runBlocking { Api.login("alice", "alice123") }
        // As the OS does after MessengerService.start: create, then deliver the start command.
        service = Robolectric.buildService(MessengerService::class.java).create().startCommand(0, 1)
        // Both the socket and the chat list must be in before any test has bob post.
        waitFor { Realtime.connected.value && Store.chats.value.isNotEmpty() }
        bob = Peer("bob", "bob123")
    }

    @After
    fun tearDown() {
        service.destroy()
        Store.reset()
        // appVisible is set back to false by hand, since the first test sets it true.
        Store.appVisible = false
    }

    @Test
    fun peerMessagePostsChatNotificationWithHistoryUnlessChatIsOpen() {
        // The foreground notification's text reads На связи once the link is up.
        waitFor { nm.getNotification(Notifications.SERVICE_NOTIFICATION_ID)?.text() == "На связи" }
        bobSays("Как дела?")
        bobSays("Ты тут?")
        waitFor { history(1) == listOf("Как дела?", "Ты тут?") }
        assertEquals("Боб", nm.getNotification(2001).extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        // Tapping opens MainActivity on that chat.
        val tap = shadowOf(nm.getNotification(2001).contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component?.className)
        assertEquals(1, tap.getIntExtra(MainActivity.EXTRA_OPEN_CHAT, 0))

        // With the notification cleared and chat 1 marked open in a visible app, bob's next
        // message must update the chat list but post nothing.
        Notifications.clearChat(app, 1)
        Store.activeChatId = 1
        Store.appVisible = true
        bobSays("Вижу, ты в чате")
        waitFor { Store.chats.value.first { it.id == 1 }.lastMessage?.body == "Вижу, ты в чате" }
        // One more idle lets any notification work queued after the chat list update run before
        // the check.
        idle()
        assertNull(nm.getNotification(2001))
    }

    @Test
    fun replyAndMarkReadFromNotification() {
        bobSays("Ответь мне")
        waitFor { nm.getNotification(2001) != null }
        act("Ответить", "Хорошо")
        // A reply must both reach the server as the chat's last message and clear the
        // notification.
        waitFor { bodies().last() == "Хорошо" && nm.getNotification(2001) == null }

        val last = bobSays("А теперь прочитай")
        waitFor { nm.getNotification(2001) != null }
        act("Прочитано")
        // Прочитано marks the chat read up to bob's last message, which bob sees as
        // peer_last_read.
        waitFor { bob.get("/api/chats/1").optInt("peer_last_read") == last && nm.getNotification(2001) == null }
    }

    @Test
    fun failedReplyStaysInTheChatNotification() {
        bobSays("Ответь мне")
        waitFor { nm.getNotification(2001) != null }
        // Боб deleted the chat for both, so the server refuses the reply.
        bob.delete("/api/chats/1?scope=all")
        act("Ответить", "Хорошо")
        // A refused reply is added to the history with a prefix instead of clearing the
        // notification.
        waitFor { history(1) == listOf("Ответь мне", "Не отправлено: Хорошо") }
    }

    @Test
    fun historyKeepsLastEightAndBlankReplySendsNothing() {
        // Nine messages for chat 7 go straight to Notifications, and only the last eight stay: m2
        // to m9.
        repeat(9) { Notifications.showMessage(app, Incoming(7, "Боб", "m${it + 1}", it + 1)) }
        assertEquals((2..9).map { "m$it" }, history(7))

        bobSays("Ждёшь ответа?")
        waitFor { nm.getNotification(2001) != null }
        act("Ответить", "   ")
        // A blank reply leaves the notification in place.
        assertNotNull(nm.getNotification(2001))
        // A real reply after it shows whether the blank one reached the server first.
        act("Ответить", "Да")
        waitFor { bodies().last() == "Да" }
        assertEquals(listOf("Ждёшь ответа?", "Да"), bodies().takeLast(2))
    }

    private fun bobSays(text: String): Int =
        bob.post("/api/chats/1/messages", JSONObject().put("kind", "text").put("body", text)).getInt("id")

    private fun bodies(): List<String> {
        val list = bob.get("/api/chats/1/messages").getJSONArray("messages")
        return List(list.length()) { list.getJSONObject(it).optString("body") }
    }

    // Fires a notification action as the system does, filling in the typed reply when given.
    private fun act(title: String, reply: String? = null) {
        // Picks chat 1's action by title; this throws if the notification or the action is absent.
        val action = nm.getNotification(2001).actions.first { it.title == title }
        val fill = Intent()
        if (reply != null) {
            RemoteInput.addResultsToIntent(
                action.remoteInputs,
                fill,
                Bundle().apply { putCharSequence(Notifications.KEY_REPLY_TEXT, reply) },
            )
        }
        // The fill-in intent carries the RemoteInput results, and the idle that follows lets the
        // receiver run.
        action.actionIntent.send(app, 0, fill)
        idle()
    }

    /**
     * Null when no notification is posted for the chat, otherwise the texts of its MessagingStyle
     * messages.
     */
    private fun history(chatId: Int): List<String>? = nm.getNotification(2000 + chatId)?.let { n ->
        NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(n)?.messages?.map { it.text.toString() }
    }

    private fun Notification.text() = extras.getCharSequence(Notification.EXTRA_TEXT)?.toString()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Idles before each check and sleeps 20 ms between tries; it fails after timeoutMs of wall
     * time.
     */
    private fun waitFor(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
            Thread.sleep(20)
        }
    }
}

package com.dranozo.messenger.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.dranozo.messenger.Peer
import com.dranozo.messenger.api.Api
import com.dranozo.messenger.crypto.E2E
import com.dranozo.messenger.stub.StubServer
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules chat messages rest on: E2E between two users' keys, the plain fallback, merging by id. */
@RunWith(RobolectricTestRunner::class)
class StoreMessagesTest {
    private val ctx = ApplicationProvider.getApplicationContext<Context>()

    @Before
    fun setUp() {
        StubServer.start()
        StubServer.reset()
        Store.reset()
    }

    @After
    fun tearDown() = Store.reset()

    @Test
    fun encryptedRoundTripBetweenTwoUsersAndPlainFallback() = runBlocking {
        Api.login("bob", "bob123")
        E2E.ensureReady(ctx, null)
        Api.login("alice", "alice123")
        E2E.ensureReady(ctx, null)
        val (cipher, version) = E2E.encryptText(ctx, 2, "секрет")
        assertEquals(1, version)
        assertFalse(cipher.contains("секрет"))
        // Alice reads her own copy; Bob reads his with his key; Carol, without keys, reads nothing.
        assertEquals("секрет", E2E.decryptText(ctx, 1, cipher))
        Api.login("carol", "carol123")
        assertNull(E2E.decryptText(ctx, 1, cipher))
        Api.login("bob", "bob123")
        assertEquals("секрет", E2E.decryptText(ctx, 1, cipher))

        // Carol has no keys: Alice's text to her goes out plain.
        Api.login("alice", "alice123")
        val dm = Api.createDm(3).id
        Store.refreshChats()
        Store.sendText(dm, "открыто", null)
        val sent = Peer("carol", "carol123").get("/api/chats/$dm/messages").getJSONArray("messages").getJSONObject(0)
        assertEquals("открыто", sent.getString("body"))
        assertEquals(0, sent.optInt("e2e_v"))
    }

    @Test
    fun messagesMergeByIdWithoutDuplicates() = runBlocking {
        Api.login("alice", "alice123")
        fun event(id: Int) = JSONObject().put("type", "message").put(
            "message",
            JSONObject().put("id", id).put("chat_id", 1).put("sender_id", 2).put("kind", "text")
                .put("body", "m$id").put("created_at", 1L),
        )
        // Arrives twice before the chat is loaded, then again and with a loaded id afterwards.
        Store.activeChatId = 1
        Store.handle(event(100))
        Store.handle(event(100))
        Store.loadMessages(1)
        Store.handle(event(100))
        Store.handle(event(2))
        Store.syncMessages(1)
        assertEquals(listOf(1, 2, 100), Store.messages.value[1]!!.map { it.id })
    }
}

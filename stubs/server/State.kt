// Stand-in for the messenger server: its in-memory data (users, sessions, chats, messages, media,
// invites, keys, calls) loaded from seed.json, and the JSON shapes the app's parsers read.
package com.dranozo.messenger.stub

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.time.LocalDate
import java.time.Period
import java.util.UUID
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream
import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps every record in maps keyed by ids from next(), which counts from 1 per table, so load()
 * restarts all ids at 1 while it clears the tables, the request log and the stickers. The json
 * builders then shape each record for one viewer: messages in hiddenFor are left out, a peer's
 * birth date and age are blanked when showAge is off, and voters are omitted from anonymous polls.
 * Lookups such as user, chatOf and messageOf throw HttpError 404 rather than return null, and
 * chatOf also refuses a chat the caller is not a member of.
 */
class HttpError(val code: Int, val detail: String) : Exception(detail)

fun now(): Long = System.currentTimeMillis() / 1000

class UserRec(
    val id: Int,
    val username: String,
    var password: String,
    var displayName: String,
    val isAdmin: Boolean,
    var avatarColor: String,
) {
    var gender = ""
    var birthDate = ""
    var showAge = true
    var lastSeen = now()
    var avatarMedia = 0
    var crop: JSONObject = JSONObject().put("x", 0.5).put("y", 0.5).put("zoom", 1.0)
    val avatars = mutableListOf<AvatarRec>() // newest first
    var backup: JSONObject? = null
    val bundles = LinkedHashMap<String, JSONObject>() // device_id -> public keys, newest first
}

class AvatarRec(val id: Int, val mediaId: Int, val crop: JSONObject, val createdAt: Long)

class ChatRec(val id: Int, val members: List<Int>) {
    val lastRead = HashMap<Int, Int>()
    val hidden = HashSet<Int>()
    val pinnedAll = LinkedHashSet<Int>()
    val pinnedMe = HashMap<Int, LinkedHashSet<Int>>()
}

class PollRec(val question: String, val options: List<String>, val multiple: Boolean, val anonymous: Boolean) {
    var closed = false
    val votes = LinkedHashMap<Int, List<Int>>() // user -> option ids (1-based)
}

class MsgRec(
    val id: Int,
    val chatId: Int,
    val senderId: Int,
    val kind: String,
    var body: String,
    var ciphertext: String,
    var e2eV: Int,
    val mediaIds: List<Int>,
    val replyTo: Int?,
    val forward: Pair<Int, Int>?, // original message id, original sender id
    val poll: PollRec?,
    val createdAt: Long = now(),
) {
    var editedAt = 0L
    val hiddenFor = HashSet<Int>()
}

class MediaRec(
    val id: Int,
    val name: String,
    val mime: String,
    val bytes: ByteArray,
    val durationMs: Int,
    val width: Int,
    val height: Int,
    val waveform: JSONArray,
) {
    var transcript = ""
}

class CallRec(val id: Int, val caller: Int, val callee: Int, val kind: String) {
    var state = "ringing" // ringing | active | ended
    var reason = ""
}

class InviteRec(val code: String, val createdAt: Long) {
    var usedBy: String? = null
}

/** All server data. Every access holds the lock on this object. */
object State {
    val users = LinkedHashMap<Int, UserRec>()
    val tokens = HashMap<String, Int>()
    val chats = LinkedHashMap<Int, ChatRec>()
    val messages = LinkedHashMap<Int, MsgRec>()
    val media = HashMap<Int, MediaRec>()
    val invites = LinkedHashMap<String, InviteRec>()
    val calls = HashMap<Int, CallRec>()
    val stickerPng = HashMap<String, ByteArray>() // "pack/name" -> image
    var stickers = JSONArray()
    var app = JSONObject()
    var apk = ByteArray(0)
    private val seq = HashMap<String, Int>()
    val asked = mutableListOf<String>() // "token METHOD /path" of every request, oldest first

    /** Ids count per table, like a database's. */
    fun next(table: String): Int = seq.merge(table, 1, Int::plus)!!

    fun newToken(): String = UUID.randomUUID().toString().replace("-", "")

    /** Back to the seed: everything the requests changed is dropped. */
    @Synchronized
    fun load() {
        listOf(users, tokens, chats, messages, media, invites, calls, stickerPng).forEach { it.clear() }
        seq.clear()
        asked.clear()
        val seed = JSONObject(File(StubServer.dir, "server/seed.json").readText())
        seed.getJSONArray("users").objects().forEach {
            val u = UserRec(
                next("user"), it.getString("username"), it.getString("password"), it.getString("display_name"),
                it.optBoolean("is_admin"), it.optString("avatar_color", "#3ba9c9"),
            )
            users[u.id] = u
        }
        seed.getJSONArray("invites").strings().forEach { invites[it] = InviteRec(it, now()) }
        seed.optJSONArray("chats")?.objects()?.forEach { c ->
            val chat = ChatRec(next("chat"), c.getJSONArray("members").strings().map { userByName(it)!!.id })
            chats[chat.id] = chat
            c.getJSONArray("messages").objects().forEach { m ->
                val msg = MsgRec(
                    next("message"), chat.id, userByName(m.getString("from"))!!.id, "text", m.getString("body"), "", 0,
                    emptyList(), null, null, null, now() - m.optLong("ago_s"),
                )
                messages[msg.id] = msg
                chat.members.forEach { u -> chat.lastRead[u] = msg.id }
            }
        }
        app = seed.getJSONObject("app")
        apk = File(StubServer.dir, "server/" + app.getString("apk_file")).readBytes()
        stickers = JSONArray()
        seed.getJSONArray("stickers").objects().forEach { p ->
            val items = JSONArray()
            p.getJSONArray("stickers").objects().forEach { s ->
                val id = p.getString("id") + "/" + s.getString("name")
                stickerPng[id] = png(Integer.parseInt(s.getString("color").removePrefix("#"), 16))
                items.put(
                    JSONObject().put("id", id).put("emoji", s.optString("emoji")).put("label", s.optString("label"))
                        .put("keywords", s.optJSONArray("keywords") ?: JSONArray()).put("url", "/stickers/$id.png"),
                )
            }
            stickers.put(JSONObject().put("id", p.getString("id")).put("title", p.getString("title")).put("stickers", items))
        }
    }

    fun userByName(name: String) = users.values.firstOrNull { it.username.equals(name.trim(), ignoreCase = true) }

    fun user(id: Int) = users[id] ?: throw HttpError(404, "Пользователь не найден")

    fun chatOf(id: Int, me: Int): ChatRec = chats[id]?.takeIf { me in it.members } ?: throw HttpError(404, "Чат не найден")

    fun messageOf(id: Int, me: Int): MsgRec {
        val m = messages[id]?.takeIf { me !in it.hiddenFor } ?: throw HttpError(404, "Сообщение не найдено")
        chatOf(m.chatId, me)
        return m
    }

    fun visible(chat: ChatRec, me: Int) = messages.values.filter { it.chatId == chat.id && me !in it.hiddenFor }

    fun dmBetween(a: Int, b: Int) = chats.values.firstOrNull { it.members.toSet() == setOf(a, b) }

    fun preview(m: MsgRec): String = when {
        m.e2eV > 0 -> "🔒 Сообщение"
        m.kind == "image" -> "Фото"
        m.kind == "voice" -> "Голосовое сообщение"
        m.kind == "file" -> m.mediaIds.firstOrNull()?.let { media[it]?.name } ?: "Файл"
        m.kind == "poll" -> m.poll?.question ?: m.body
        else -> m.body
    }

    // ── JSON as the app's parsers (User.from, Chat.from, Message.from, …) read it ──

    fun userJson(u: UserRec, viewer: Int): JSONObject {
        val self = u.id == viewer
        val age = runCatching { Period.between(LocalDate.parse(u.birthDate), LocalDate.now()).years }.getOrNull()
        return JSONObject()
            .put("id", u.id).put("username", u.username).put("display_name", u.displayName)
            .put("avatar_color", u.avatarColor)
            .put("avatar_url", if (u.avatarMedia > 0) "/api/media/${u.avatarMedia}" else "")
            .put("avatar_crop", u.crop).put("is_admin", u.isAdmin)
            .put("online", Hub.isOnline(u.id)).put("last_seen", u.lastSeen)
            .put("chat_id", if (self) JSONObject.NULL else dmBetween(u.id, viewer)?.id ?: JSONObject.NULL)
            .put("gender", u.gender).put("show_age", u.showAge)
            .put("birth_date", if (self || u.showAge) u.birthDate else "")
            .put("age", if ((self || u.showAge) && age != null) age else JSONObject.NULL)
    }

    fun mediaJson(m: MediaRec) = JSONObject()
        .put("id", m.id).put("name", m.name).put("mime", m.mime).put("size", m.bytes.size)
        .put("duration_ms", m.durationMs).put("width", m.width).put("height", m.height)
        .put("url", "/api/media/${m.id}").put("transcript", m.transcript).put("encrypted", false)
        .put("waveform", m.waveform)

    fun pollJson(p: PollRec, viewer: Int): JSONObject {
        val mine = p.votes[viewer].orEmpty()
        val total = p.votes.size
        val options = JSONArray()
        p.options.forEachIndexed { i, text ->
            val who = p.votes.filterValues { i + 1 in it }.keys
            val voters = JSONArray()
            if (!p.anonymous) who.forEach { voters.put(userJson(user(it), viewer)) }
            options.put(
                JSONObject().put("id", i + 1).put("text", text).put("votes", who.size)
                    .put("percent", if (total == 0) 0 else who.size * 100 / total)
                    .put("chosen", i + 1 in mine).put("voters", voters),
            )
        }
        return JSONObject().put("question", p.question).put("multiple", p.multiple).put("anonymous", p.anonymous)
            .put("closed", p.closed).put("total_voters", total).put("voted", mine.isNotEmpty())
            .put("my_option_ids", JSONArray(mine)).put("options", options)
    }

    fun msgJson(m: MsgRec, viewer: Int): JSONObject {
        val chat = chats[m.chatId]
        val list = JSONArray()
        m.mediaIds.mapNotNull { media[it] }.forEach { list.put(mediaJson(it)) }
        val reply = m.replyTo?.let { messages[it] }?.let {
            JSONObject().put("id", it.id).put("sender_id", it.senderId).put("kind", it.kind).put("preview", preview(it))
        }
        val sticker = if (m.kind == "sticker") {
            stickers.objects().flatMap { it.getJSONArray("stickers").objects() }.firstOrNull { it.getString("id") == m.body }
        } else {
            null
        }
        return JSONObject()
            .put("id", m.id).put("chat_id", m.chatId).put("sender_id", m.senderId).put("kind", m.kind)
            .put("body", m.body).put("ciphertext", m.ciphertext).put("e2e_v", m.e2eV)
            .put("created_at", m.createdAt).put("edited_at", m.editedAt).put("deleted", false)
            .put("reply_to", reply ?: JSONObject.NULL)
            .put("media", if (list.length() > 0) list.getJSONObject(0) else JSONObject.NULL)
            .put("media_list", list)
            .put(
                "forwarded_from",
                m.forward?.let { (id, sender) ->
                    JSONObject().put("message_id", id).put("sender", users[sender]?.let { userJson(it, viewer) } ?: JSONObject.NULL)
                } ?: JSONObject.NULL,
            )
            .put("pinned_for_me", chat?.pinnedMe?.get(viewer)?.contains(m.id) == true)
            .put("pinned_for_all", chat?.pinnedAll?.contains(m.id) == true)
            .put("poll", m.poll?.let { pollJson(it, viewer) } ?: JSONObject.NULL)
            .put("sticker", sticker ?: JSONObject.NULL)
    }

    fun chatJson(c: ChatRec, viewer: Int): JSONObject {
        val msgs = visible(c, viewer)
        val last = msgs.lastOrNull()
        val peer = users[c.members.firstOrNull { it != viewer } ?: viewer]!!
        val read = c.lastRead[viewer] ?: 0
        val pinnedIds = c.pinnedAll + c.pinnedMe[viewer].orEmpty()
        val pinned = JSONArray()
        msgs.filter { it.id in pinnedIds }.forEach { pinned.put(msgJson(it, viewer)) }
        return JSONObject()
            .put("id", c.id).put("kind", "dm").put("title", peer.displayName)
            .put("last_message_at", last?.createdAt ?: 0).put("peer", userJson(peer, viewer))
            .put("last_message", last?.let { msgJson(it, viewer) } ?: JSONObject.NULL)
            .put("last_read_id", read).put("peer_last_read", c.lastRead[peer.id] ?: 0)
            .put("unread", msgs.count { it.id > read && it.senderId != viewer })
            .put("pinned", pinned)
    }

    /** A tiny solid-colour PNG (placeholder sticker art), encoded by hand to need no image library. */
    private fun png(rgb: Int, size: Int = 64): ByteArray {
        val raw = ByteArrayOutputStream()
        DeflaterOutputStream(raw).use { z ->
            repeat(size) {
                z.write(0)
                repeat(size) { z.write(rgb shr 16 and 255); z.write(rgb shr 8 and 255); z.write(rgb and 255) }
            }
        }
        val out = ByteArrayOutputStream()
        val data = DataOutputStream(out)
        data.write(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10))
        fun chunk(type: String, bytes: ByteArray) {
            val typed = type.toByteArray() + bytes
            data.writeInt(bytes.size)
            data.write(typed)
            data.writeInt(CRC32().apply { update(typed) }.value.toInt())
        }
        val header = ByteArrayOutputStream().also { DataOutputStream(it).apply { writeInt(size); writeInt(size); write(byteArrayOf(8, 2, 0, 0, 0)) } }
        chunk("IHDR", header.toByteArray())
        chunk("IDAT", raw.toByteArray())
        chunk("IEND", ByteArray(0))
        return out.toByteArray()
    }
}

fun JSONArray.objects(): List<JSONObject> = List(length()) { getJSONObject(it) }

fun JSONArray.strings(): List<String> = List(length()) { getString(it) }

fun JSONArray.ints(): List<Int> = List(length()) { getInt(it) }

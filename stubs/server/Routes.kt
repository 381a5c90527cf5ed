// Stand-in for the messenger server: the REST endpoints the app calls (Api, AppUpdateManager, media,
// avatar and sticker URLs), working on State and pushing realtime events through Hub.
package com.dranozo.messenger.stub

import okhttp3.MultipartReader
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

private class Part(val filename: String?, val mime: String?, val bytes: ByteArray) {
    val text get() = String(bytes)
}

private class Req(raw: RecordedRequest) {
    val method = raw.method ?: "GET"
    val url = raw.requestUrl!!
    val segs: List<String> = url.pathSegments
    val body: ByteArray = raw.body.readByteArray()
    val json: JSONObject by lazy { if (body.isEmpty()) JSONObject() else JSONObject(String(body)) }
    val token = raw.getHeader("Authorization")?.removePrefix("Bearer")?.trim()
    val me: Int by lazy { token?.let { State.tokens[it] } ?: throw HttpError(401, "Нужно войти заново") }
    private val contentType = raw.getHeader("Content-Type").orEmpty()

    /** multipart/form-data fields by name. */
    val form: Map<String, Part> by lazy {
        val boundary = Regex("boundary=\"?([^\";]+)").find(contentType)?.groupValues?.get(1)
            ?: throw HttpError(400, "Ожидалась форма с файлом")
        val parts = HashMap<String, Part>()
        val reader = MultipartReader(Buffer().write(body), boundary)
        var part = reader.nextPart()
        while (part != null) {
            val disposition = part.headers["Content-Disposition"].orEmpty()
            val name = Regex("name=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1)
            val filename = Regex("filename=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1)
            if (name != null) parts[name] = Part(filename, part.headers["Content-Type"], part.body.readByteArray())
            part = reader.nextPart()
        }
        parts
    }

    fun q(name: String) = url.queryParameter(name)

    fun int(i: Int) = segs.getOrNull(i)?.toIntOrNull() ?: throw HttpError(404, "Не найдено")

    fun on(m: String, pattern: String): Boolean {
        val p = pattern.trim('/').split('/')
        return m == method && p.size == segs.size && p.indices.all { p[it] == "*" || p[it] == segs[it] }
    }
}

object Routes : Dispatcher() {
    private const val MAX_UPLOAD = 25 * 1024 * 1024

    override fun dispatch(request: RecordedRequest): MockResponse {
        synchronized(State) {
            return try {
                if (request.getHeader("Upgrade").equals("websocket", ignoreCase = true)) {
                    upgrade(request)
                } else {
                    val r = Req(request)
                    State.asked += "${r.token} ${r.method} ${r.url.encodedPath}"
                    route(r)
                }
            } catch (e: HttpError) {
                json(JSONObject().put("detail", e.detail)).setResponseCode(e.code)
            } catch (e: Exception) {
                json(JSONObject().put("detail", "Ошибка сервера: ${e.message}")).setResponseCode(500)
            }
        }
    }

    private fun upgrade(request: RecordedRequest): MockResponse {
        val token = request.requestUrl?.queryParameter("token")
            ?: request.getHeader("Authorization")?.removePrefix("Bearer")?.trim()
        if (token != null && token !in State.tokens) throw HttpError(401, "Нужно войти заново")
        return MockResponse().withWebSocketUpgrade(Hub.listener(token))
    }

    private fun json(o: JSONObject) = MockResponse().setHeader("Content-Type", "application/json; charset=utf-8").setBody(o.toString())

    private fun bytes(data: ByteArray, mime: String) = MockResponse().setHeader("Content-Type", mime).setBody(Buffer().write(data))

    private val OK get() = JSONObject().put("ok", true)

    private fun route(r: Req): MockResponse {
        val s = State
        return json(
            when {
                // ── auth and profile ──
                r.on("GET", "/api/auth/status") -> {
                    val id = r.token?.let { s.tokens[it] }
                    JSONObject().put("ok", true).put("authenticated", id != null)
                        .put("user", id?.let { s.userJson(s.user(it), it) } ?: JSONObject.NULL)
                }
                r.on("POST", "/api/auth/login") -> {
                    val u = s.userByName(r.json.optString("username"))
                        ?.takeIf { it.password == r.json.optString("password") }
                        ?: throw HttpError(401, "Неверный логин или пароль")
                    session(u)
                }
                r.on("POST", "/api/auth/register") -> register(r.json)
                r.on("POST", "/api/auth/logout") -> {
                    r.me
                    s.tokens.remove(r.token)
                    OK
                }
                r.on("GET", "/api/me") -> s.userJson(s.user(r.me), r.me)
                r.on("POST", "/api/me") || r.on("PATCH", "/api/me") -> updateProfile(s.user(r.me), r.json)
                r.on("POST", "/api/me/password") -> {
                    val u = s.user(r.me)
                    if (u.password != r.json.optString("current_password")) throw HttpError(400, "Неверный текущий пароль")
                    u.password = checkPassword(r.json.optString("new_password"))
                    OK
                }
                r.on("POST", "/api/me/avatar") -> uploadAvatar(s.user(r.me), r)
                r.on("DELETE", "/api/me/avatar") -> s.user(r.me).let { it.avatarMedia = 0; s.userJson(it, it.id) }
                r.on("POST", "/api/me/avatar/restore") -> {
                    val u = s.user(r.me)
                    val entry = u.avatars.firstOrNull { it.mediaId == r.json.optInt("media_id") }
                        ?: throw HttpError(404, "Аватар не найден")
                    u.avatarMedia = entry.mediaId
                    u.crop = entry.crop
                    s.userJson(u, u.id)
                }
                r.on("DELETE", "/api/me/avatar/history/*") -> {
                    val u = s.user(r.me)
                    val mediaId = r.int(4)
                    if (!u.avatars.removeAll { it.mediaId == mediaId }) throw HttpError(404, "Аватар не найден")
                    if (u.avatarMedia == mediaId) u.avatarMedia = 0
                    s.userJson(u, u.id)
                }
                r.on("GET", "/api/users") -> {
                    val q = r.q("q").orEmpty().trim()
                    val found = s.users.values.filter {
                        it.id != r.me && (it.username.contains(q, true) || it.displayName.contains(q, true))
                    }
                    JSONObject().put("users", JSONArray(found.map { s.userJson(it, r.me) }))
                }
                r.on("GET", "/api/users/*") -> s.userJson(s.user(r.int(2)), r.me)
                r.on("GET", "/api/users/*/avatars") -> {
                    val u = s.user(r.int(2)).also { r.me }
                    JSONObject().put(
                        "avatars",
                        JSONArray(
                            u.avatars.map {
                                JSONObject().put("id", it.id).put("media_id", it.mediaId).put("url", "/api/media/${it.mediaId}")
                                    .put("created_at", it.createdAt).put("crop", it.crop)
                            },
                        ),
                    )
                }

                // ── invites (admin) ──
                r.on("GET", "/api/invites") -> {
                    admin(r)
                    JSONObject().put(
                        "invites",
                        JSONArray(
                            s.invites.values.reversed().map {
                                JSONObject().put("code", it.code).put("used_by", it.usedBy ?: JSONObject.NULL).put("created_at", it.createdAt)
                            },
                        ),
                    )
                }
                r.on("POST", "/api/invites") || r.on("POST", "/api/invites/auto") -> {
                    admin(r)
                    val codes = List(r.json.optInt("count", 1).coerceIn(1, 50)) {
                        val code = "INV-" + s.newToken().take(8).uppercase()
                        s.invites[code] = InviteRec(code, now())
                        code
                    }
                    JSONObject().put("code", codes.first()).put("codes", JSONArray(codes)).put("invites", JSONArray(codes))
                }

                // ── E2E keys ──
                r.on("PUT", "/api/keys/bundle") -> {
                    val u = s.user(r.me)
                    val device = r.json.optString("device_id").ifBlank { throw HttpError(400, "Нет device_id") }
                    u.bundles.remove(device)
                    val rest = LinkedHashMap(u.bundles)
                    u.bundles.clear()
                    u.bundles[device] = r.json
                    u.bundles.putAll(rest)
                    OK
                }
                r.on("GET", "/api/keys/backup") -> s.user(r.me).backup ?: throw HttpError(404, "Резервной копии ключей нет")
                r.on("PUT", "/api/keys/backup") -> {
                    val salt = r.json.optString("salt")
                    val blob = r.json.optString("blob")
                    if (salt.isBlank() || blob.isBlank()) throw HttpError(400, "Пустая резервная копия")
                    s.user(r.me).backup = JSONObject().put("salt", salt).put("blob", blob).put("kdf", "argon2id")
                    OK
                }
                r.on("GET", "/api/keys/backup/status") -> JSONObject().put("exists", s.user(r.me).backup != null)
                r.on("GET", "/api/keys/*") -> {
                    r.me
                    val devices = s.user(r.int(2)).bundles.values.map {
                        JSONObject().put("device_id", it.optString("device_id")).put("identity_pub", it.optString("identity_pub"))
                            .put("signed_prekey_pub", it.optString("signed_prekey_pub"))
                            .put("signed_prekey_sig", it.optString("signed_prekey_sig"))
                    }
                    JSONObject().put("devices", JSONArray(devices))
                }

                // ── chats and messages ──
                r.on("GET", "/api/chats") -> JSONObject().put(
                    "chats",
                    JSONArray(
                        s.chats.values.filter { r.me in it.members && r.me !in it.hidden }
                            .map { s.chatJson(it, r.me) }
                            .sortedByDescending { it.optLong("last_message_at") },
                    ),
                )
                r.on("POST", "/api/chats/dm") -> {
                    val peer = s.user(r.json.optInt("user_id"))
                    if (peer.id == r.me) throw HttpError(400, "Нельзя написать самому себе")
                    val chat = s.dmBetween(r.me, peer.id)
                        ?: ChatRec(s.next("chat"), listOf(r.me, peer.id)).also { chat ->
                            s.chats[chat.id] = chat
                            Hub.push(peer.id, JSONObject().put("type", "chat").put("chat", s.chatJson(chat, peer.id)))
                        }
                    chat.hidden -= r.me
                    s.chatJson(chat, r.me)
                }
                r.on("GET", "/api/chats/*") -> s.chatJson(s.chatOf(r.int(2), r.me), r.me)
                r.on("DELETE", "/api/chats/*") -> {
                    val chat = s.chatOf(r.int(2), r.me)
                    val event = JSONObject().put("type", "chat_deleted").put("chat_id", chat.id)
                    if (r.q("scope") == "all") {
                        s.chats.remove(chat.id)
                        s.messages.values.removeAll { it.chatId == chat.id }
                        chat.members.forEach { Hub.push(it, event) }
                    } else {
                        s.visible(chat, r.me).forEach { it.hiddenFor += r.me }
                        chat.hidden += r.me
                        Hub.push(r.me, event)
                    }
                    OK
                }
                r.on("GET", "/api/chats/*/messages") -> messages(s.chatOf(r.int(2), r.me), r)
                r.on("POST", "/api/chats/*/messages") -> s.msgJson(send(s.chatOf(r.int(2), r.me), r.me, r.json), r.me)
                r.on("GET", "/api/chats/*/search") -> {
                    val q = r.q("q").orEmpty().trim()
                    if (q.isEmpty()) throw HttpError(400, "Пустой запрос")
                    val me = r.me
                    val hits = s.visible(s.chatOf(r.int(2), me), me)
                        .filter { it.e2eV == 0 && (it.body.contains(q, true) || it.poll?.question?.contains(q, true) == true) }
                        .reversed().take(r.q("limit")?.toIntOrNull()?.coerceIn(1, 200) ?: 40)
                    JSONObject().put("messages", JSONArray(hits.map { s.msgJson(it, me) }))
                }
                r.on("POST", "/api/chats/*/read") -> {
                    markRead(s.chatOf(r.int(2), r.me), r.me, r.json.optInt("message_id"))
                    OK
                }
                r.on("PATCH", "/api/messages/*") -> {
                    val m = s.messageOf(r.int(2), r.me)
                    if (m.senderId != r.me) throw HttpError(403, "Можно изменить только своё сообщение")
                    m.body = r.json.optString("body").trim().ifEmpty { throw HttpError(400, "Пустое сообщение") }
                    m.ciphertext = ""
                    m.e2eV = 0
                    m.editedAt = now()
                    toMembers(m.chatId) { JSONObject().put("type", "message_edited").put("message", s.msgJson(m, it)) }
                    s.msgJson(m, r.me)
                }
                r.on("DELETE", "/api/messages/*") -> {
                    val m = s.messageOf(r.int(2), r.me)
                    val event = JSONObject().put("type", "message_deleted").put("chat_id", m.chatId).put("message_id", m.id)
                    if (r.q("scope") == "all") {
                        if (m.senderId != r.me) throw HttpError(403, "Удалить у всех можно только свои сообщения")
                        s.messages.remove(m.id)
                        s.chats[m.chatId]?.let { c -> c.pinnedAll -= m.id; c.pinnedMe.values.forEach { it -= m.id } }
                        toMembers(m.chatId) { event }
                    } else {
                        m.hiddenFor += r.me
                        Hub.push(r.me, event)
                    }
                    OK
                }
                r.on("GET", "/api/messages/*/info") -> {
                    val m = s.messageOf(r.int(2), r.me)
                    val chat = s.chats[m.chatId]!!
                    val readers = chat.members.filter { it != m.senderId && (chat.lastRead[it] ?: 0) >= m.id }
                    JSONObject().put("message", s.msgJson(m, r.me))
                        .put("read_by", JSONArray(readers.map { s.userJson(s.user(it), r.me) }))
                        .put("member_count", chat.members.size)
                }
                r.on("POST", "/api/messages/*/pin") -> pin(s.messageOf(r.int(2), r.me), r.me, r.json.optString("scope", "all"), true)
                r.on("DELETE", "/api/messages/*/pin") -> pin(s.messageOf(r.int(2), r.me), r.me, r.q("scope") ?: "all", false)
                r.on("POST", "/api/messages/*/forward") -> {
                    val src = s.messageOf(r.int(2), r.me)
                    if (src.e2eV > 0) throw HttpError(400, "Зашифрованное сообщение пересылается с устройства")
                    val targets = r.json.optJSONArray("chat_ids")?.ints().orEmpty().map { s.chatOf(it, r.me) } +
                        r.json.optJSONArray("user_ids")?.ints().orEmpty().map { uid ->
                            s.dmBetween(r.me, s.user(uid).id) ?: ChatRec(s.next("chat"), listOf(r.me, uid)).also { s.chats[it.id] = it }
                        }
                    val sent = targets.map { chat ->
                        val copy = JSONObject().put("kind", src.kind).put("body", src.body).put("media_ids", JSONArray(src.mediaIds))
                            .put("forward_of", src.id)
                        src.poll?.let { p -> copy.put("poll", JSONObject().put("question", p.question).put("options", JSONArray(p.options)).put("multiple", p.multiple).put("anonymous", p.anonymous)) }
                        s.msgJson(send(chat, r.me, copy), r.me)
                    }
                    JSONObject().put("messages", JSONArray(sent))
                }
                r.on("PUT", "/api/messages/*/poll/vote") -> {
                    val m = s.messageOf(r.int(2), r.me)
                    val poll = m.poll ?: throw HttpError(404, "Опрос не найден")
                    if (poll.closed) throw HttpError(400, "Опрос закрыт")
                    val ids = r.json.optJSONArray("option_ids")?.ints().orEmpty().distinct()
                    if (ids.any { it !in 1..poll.options.size }) throw HttpError(400, "Нет такого варианта")
                    if (!poll.multiple && ids.size > 1) throw HttpError(400, "Можно выбрать только один вариант")
                    if (ids.isEmpty()) poll.votes.remove(r.me) else poll.votes[r.me] = ids
                    pollUpdated(m)
                    JSONObject().put("poll", s.pollJson(poll, r.me))
                }
                r.on("POST", "/api/messages/*/poll/close") -> {
                    val m = s.messageOf(r.int(2), r.me)
                    val poll = m.poll ?: throw HttpError(404, "Опрос не найден")
                    if (m.senderId != r.me) throw HttpError(403, "Закрыть опрос может только автор")
                    poll.closed = true
                    pollUpdated(m)
                    JSONObject().put("poll", s.pollJson(poll, r.me))
                }

                // ── media and stickers ──
                r.on("POST", "/api/media") -> s.mediaJson(store(r, r.form["kind"]?.text ?: "file"))
                r.on("GET", "/api/media/*") -> {
                    r.me
                    val m = s.media[r.int(2)] ?: throw HttpError(404, "Файл не найден")
                    return bytes(m.bytes, m.mime)
                }
                r.on("POST", "/api/media/*/transcribe") -> {
                    r.me
                    val m = s.media[r.int(2)] ?: throw HttpError(404, "Файл не найден")
                    // No speech recognition here: a plain stand-in text naming the recording's length.
                    m.transcript = "Голосовое сообщение, ${(m.durationMs + 999) / 1000} с"
                    val event = JSONObject().put("type", "media_transcript").put("media", s.mediaJson(m))
                    (s.messages.values.filter { m.id in it.mediaIds }.flatMap { s.chats[it.chatId]?.members.orEmpty() } + r.me)
                        .toSet().forEach { Hub.push(it, event) }
                    s.mediaJson(m)
                }
                r.on("GET", "/api/stickers") -> r.me.let { JSONObject().put("packs", s.stickers) }
                r.segs.firstOrNull() == "stickers" && r.method == "GET" -> {
                    val id = r.segs.drop(1).joinToString("/").removeSuffix(".png")
                    return bytes(s.stickerPng[id] ?: throw HttpError(404, "Стикер не найден"), "image/png")
                }

                // ── calls ──
                r.on("POST", "/api/calls") -> {
                    val callee = s.user(r.json.optInt("callee_id"))
                    if (callee.id == r.me) throw HttpError(400, "Нельзя позвонить самому себе")
                    val call = CallRec(s.next("call"), r.me, callee.id, r.json.optString("kind", "voice"))
                    s.calls[call.id] = call
                    val busy = s.calls.values.any { it !== call && it.state != "ended" && callee.id in listOf(it.caller, it.callee) }
                    if (busy) {
                        call.state = "ended"
                        call.reason = "busy"
                        return json(JSONObject().put("call_id", call.id).put("status", "busy").put("callee_online", Hub.hasSocket(callee.id)))
                    }
                    val caller = s.user(r.me)
                    Hub.push(
                        callee.id,
                        JSONObject().put("type", "call_incoming").put("call_id", call.id).put("caller_id", caller.id)
                            .put("caller_name", caller.displayName).put("kind", call.kind).put("caller", s.userJson(caller, callee.id)),
                    )
                    JSONObject().put("call_id", call.id).put("status", call.state).put("callee_online", Hub.hasSocket(callee.id))
                }
                r.on("GET", "/api/calls/ice") -> r.me.let {
                    JSONObject().put("ice_servers", JSONArray().put(JSONObject().put("urls", JSONArray().put("stun:chat.example:3478"))))
                }
                r.on("POST", "/api/calls/*/answer") -> {
                    val call = callOf(r)
                    if (call.callee != r.me) throw HttpError(403, "Это не ваш звонок")
                    if (call.state != "ringing") throw HttpError(409, "Звонок уже завершён")
                    call.state = "active"
                    Hub.push(call.caller, JSONObject().put("type", "call_answered").put("call_id", call.id))
                    Hub.push(call.callee, JSONObject().put("type", "call_taken").put("call_id", call.id), skipToken = r.token)
                    OK
                }
                r.on("POST", "/api/calls/*/end") -> {
                    val call = callOf(r)
                    if (call.state != "ended") {
                        call.state = "ended"
                        call.reason = r.q("reason") ?: "hangup"
                        val event = JSONObject().put("type", "call_ended").put("call_id", call.id).put("reason", r.q("reason") ?: "hangup")
                        Hub.push(if (r.me == call.caller) call.callee else call.caller, event)
                        Hub.push(r.me, event, skipToken = r.token)
                    }
                    OK
                }
                r.on("POST", "/api/calls/*/signal") -> {
                    val call = callOf(r)
                    if (call.state == "ended") throw HttpError(409, "Звонок уже завершён")
                    val event = JSONObject().put("type", "call_signal").put("call_id", call.id).put("from_user_id", r.me)
                    r.json.optJSONObject("sdp")?.let { event.put("sdp", it) }
                    r.json.optJSONObject("candidate")?.let { event.put("candidate", it) }
                    Hub.push(if (r.me == call.caller) call.callee else call.caller, event)
                    OK
                }

                // ── app update ──
                r.on("GET", "/api/app/version") -> JSONObject()
                    .put("version_code", s.app.getInt("version_code")).put("version_name", s.app.getString("version_name"))
                    .put("changelog", s.app.optString("changelog")).put("force_update", false)
                    .put("apk_url", s.app.optString("apk_url", "/api/app/apk")).put("apk_size", s.apk.size).put("apk_available", s.apk.isNotEmpty())
                r.on("GET", "/api/app/apk") -> return bytes(s.apk, "application/vnd.android.package-archive")

                else -> throw HttpError(404, "Не найдено")
            },
        )
    }

    private fun session(u: UserRec): JSONObject {
        val token = State.newToken()
        State.tokens[token] = u.id
        return JSONObject().put("token", token).put("user", State.userJson(u, u.id))
    }

    private fun checkPassword(p: String): String = p.takeIf { it.length >= 6 } ?: throw HttpError(400, "Пароль должен быть не короче 6 символов")

    private fun register(j: JSONObject): JSONObject {
        val username = j.optString("username").trim()
        if (!username.matches(Regex("[A-Za-z0-9_.]{3,32}"))) {
            throw HttpError(400, "Логин: от 3 до 32 латинских букв, цифр, _ или .")
        }
        val password = checkPassword(j.optString("password"))
        val invite = State.invites[j.optString("invite_code").trim()] ?: throw HttpError(400, "Неверный код приглашения")
        if (invite.usedBy != null) throw HttpError(400, "Код приглашения уже использован")
        if (State.userByName(username) != null) throw HttpError(409, "Логин уже занят")
        val u = UserRec(State.next("user"), username, password, j.optString("display_name").trim().ifEmpty { username }, false, "#3ba9c9")
        State.users[u.id] = u
        invite.usedBy = u.username
        return session(u)
    }

    private fun updateProfile(u: UserRec, j: JSONObject): JSONObject {
        if (j.has("display_name")) u.displayName = j.optString("display_name").trim().ifEmpty { throw HttpError(400, "Имя не может быть пустым") }
        if (j.has("avatar_color")) {
            u.avatarColor = j.optString("avatar_color").takeIf { it.matches(Regex("#[0-9a-fA-F]{6}")) }
                ?: throw HttpError(400, "Неверный цвет")
        }
        if (j.has("gender")) u.gender = j.optString("gender").takeIf { it in listOf("male", "female", "") } ?: throw HttpError(400, "Неверный пол")
        if (j.has("birth_date")) {
            val date = j.optString("birth_date")
            if (date.isNotEmpty() && runCatching { java.time.LocalDate.parse(date) }.isFailure) throw HttpError(400, "Неверная дата рождения")
            u.birthDate = date
        }
        if (j.has("show_age")) u.showAge = j.optBoolean("show_age")
        return State.userJson(u, u.id)
    }

    private fun store(r: Req, kind: String): MediaRec {
        r.me
        val file = r.form["file"] ?: throw HttpError(400, "Нет файла")
        if (file.bytes.size > MAX_UPLOAD) throw HttpError(413, "Файл слишком большой")
        if (file.bytes.isEmpty()) throw HttpError(400, "Пустой файл")
        fun num(name: String) = r.form[name]?.text?.trim()?.toIntOrNull() ?: 0
        // The waveform arrives as "0.5,1.0" or as a JSON array.
        val wave = r.form["waveform"]?.text?.trim().orEmpty()
        val waveform = if (wave.startsWith("[")) {
            JSONArray(wave)
        } else {
            JSONArray(wave.split(',').mapNotNull { it.trim().toDoubleOrNull() })
        }
        val m = MediaRec(
            State.next("media"), file.filename?.ifBlank { null } ?: kind, file.mime ?: "application/octet-stream",
            file.bytes, num("duration_ms"), num("width"), num("height"), waveform,
        )
        State.media[m.id] = m
        return m
    }

    private fun uploadAvatar(u: UserRec, r: Req): JSONObject {
        val m = store(r, "avatar")
        if (!m.mime.startsWith("image/")) throw HttpError(400, "Нужна картинка")
        fun num(name: String, def: Double) = r.form[name]?.text?.toDoubleOrNull() ?: def
        val crop = JSONObject().put("x", num("crop_x", 0.5).coerceIn(0.0, 1.0)).put("y", num("crop_y", 0.5).coerceIn(0.0, 1.0))
            .put("zoom", num("crop_zoom", 1.0).coerceIn(1.0, 3.0))
        u.avatars.add(0, AvatarRec(State.next("avatar"), m.id, crop, now()))
        u.avatarMedia = m.id
        u.crop = crop
        return State.userJson(u, u.id)
    }

    private fun messages(chat: ChatRec, r: Req): JSONObject {
        val all = State.visible(chat, r.me)
        val limit = r.q("limit")?.toIntOrNull()?.takeIf { it > 0 }?.coerceAtMost(200) ?: 50
        val before = r.q("before_id")?.toIntOrNull() ?: 0
        val after = r.q("after_id")?.toIntOrNull() ?: 0
        val around = r.q("around_id")?.toIntOrNull() ?: 0
        val (page, hasMore) = when {
            around > 0 -> {
                val at = all.indexOfFirst { it.id >= around }.takeIf { it >= 0 } ?: all.size
                val from = (at - limit / 2).coerceIn(0, (all.size - limit).coerceAtLeast(0))
                all.drop(from).take(limit) to (from > 0)
            }
            before > 0 -> all.filter { it.id < before }.let { it.takeLast(limit) to (it.size > limit) }
            after > 0 -> all.filter { it.id > after }.let { it.take(limit) to (it.size > limit) }
            else -> all.takeLast(limit) to (all.size > limit)
        }
        return JSONObject().put("messages", JSONArray(page.map { State.msgJson(it, r.me) })).put("has_more", hasMore)
    }

    private fun send(chat: ChatRec, me: Int, j: JSONObject): MsgRec {
        val s = State
        val kind = j.optString("kind", "text")
        val body = j.optString("body").trim()
        val ciphertext = j.optString("ciphertext")
        val mediaIds = (j.optJSONArray("media_ids")?.ints().orEmpty().ifEmpty { listOfNotNull(j.optInt("media_id").takeIf { it > 0 }) })
        if (mediaIds.any { it !in s.media }) throw HttpError(400, "Файл не найден")
        if (mediaIds.size > 10) throw HttpError(400, "Не больше 10 файлов в сообщении")
        val poll = j.optJSONObject("poll")?.let { p ->
            val options = p.optJSONArray("options")?.strings().orEmpty().map { it.trim() }.filter { it.isNotEmpty() }
            val question = p.optString("question").trim()
            if (question.isEmpty() || options.size < 2) throw HttpError(400, "Нужен вопрос и минимум два варианта")
            PollRec(question, options, p.optBoolean("multiple"), p.optBoolean("anonymous", true))
        }
        when (kind) {
            "text" -> if (body.isEmpty() && ciphertext.isBlank()) throw HttpError(400, "Пустое сообщение")
            "poll" -> if (poll == null) throw HttpError(400, "Нужен вопрос и минимум два варианта")
            "sticker" -> if (body.isEmpty()) throw HttpError(400, "Нет стикера")
            else -> if (mediaIds.isEmpty()) throw HttpError(400, "Нет вложения")
        }
        val replyTo = j.optInt("reply_to").takeIf { it > 0 }?.also {
            if (s.messages[it]?.chatId != chat.id) throw HttpError(400, "Сообщение для ответа не найдено")
        }
        val forward = j.optInt("forward_of").takeIf { it > 0 }?.let { s.messages[it] }?.let { it.forward ?: (it.id to it.senderId) }
        val m = MsgRec(
            s.next("message"), chat.id, me, kind, body, ciphertext, if (ciphertext.isBlank()) 0 else j.optInt("e2e_v", 1),
            mediaIds, replyTo, forward, poll,
        )
        s.messages[m.id] = m
        chat.hidden.clear()
        chat.lastRead[me] = m.id
        val sender = s.user(me)
        toMembers(chat.id) {
            JSONObject().put("type", "message").put("message", s.msgJson(m, it)).put("chat", s.chatJson(chat, it))
                .put("sender", s.userJson(sender, it))
        }
        return m
    }

    /** Read mark from HTTP or the realtime socket; it only moves forward. */
    fun markRead(chat: ChatRec, me: Int, messageId: Int) {
        val last = State.messages.values.filter { it.chatId == chat.id && it.id <= messageId }.maxOfOrNull { it.id } ?: return
        if (last <= (chat.lastRead[me] ?: 0)) return
        chat.lastRead[me] = last
        toMembers(chat.id) { JSONObject().put("type", "read").put("chat_id", chat.id).put("user_id", me).put("last_read_id", last) }
    }

    private fun pin(m: MsgRec, me: Int, scope: String, on: Boolean): JSONObject {
        val chat = State.chats[m.chatId]!!
        val set = if (scope == "me") chat.pinnedMe.getOrPut(me) { LinkedHashSet() } else chat.pinnedAll
        if (on) set += m.id else set -= m.id
        val who = if (scope == "me") listOf(me) else chat.members
        Hub.pushAll(who) {
            JSONObject().put("type", if (on) "message_pinned" else "message_unpinned").put("chat_id", chat.id)
                .put("message", State.msgJson(m, it)).put("scope", scope)
        }
        return if (on) JSONObject().put("message", State.msgJson(m, me)) else OK
    }

    private fun pollUpdated(m: MsgRec) = toMembers(m.chatId) {
        JSONObject().put("type", "poll_updated").put("chat_id", m.chatId).put("message_id", m.id).put("poll", State.pollJson(m.poll!!, it))
    }

    private fun toMembers(chatId: Int, build: (Int) -> JSONObject) = Hub.pushAll(State.chats[chatId]?.members.orEmpty(), build)

    private fun admin(r: Req) {
        if (!State.user(r.me).isAdmin) throw HttpError(403, "Только для администратора")
    }

    private fun callOf(r: Req): CallRec {
        val call = State.calls[r.int(2)] ?: throw HttpError(404, "Звонок не найден")
        if (r.me != call.caller && r.me != call.callee) throw HttpError(404, "Звонок не найден")
        return call
    }
}

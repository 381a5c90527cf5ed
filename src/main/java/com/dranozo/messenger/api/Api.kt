/*
 * Wraps the messenger's HTTP API as suspend functions that build JSON or multipart bodies, send
 * them through the shared Net.client and turn the answers into model objects. Most calls go from
 * get/post/put/patch into execute. That runs on the IO dispatcher, reads the whole body and throws
 * ApiException with the server's error text and status. url() prefixes every path with
 * Session.baseUrl, so Session must already hold a base URL. Login, register and changePassword
 * write the returned user or token back into Session, and logout clears it. Some uploads and
 * downloads call the client directly instead of going through execute.
 */
package com.dranozo.messenger.api

import java.io.File
import java.net.URLEncoder
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

object Api {
    private val JSON = "application/json; charset=utf-8".toMediaType()

    /**
     * Trailing slashes on the base URL are stripped because every path here starts with '/', so a
     * base ending in '/' plus "/api/me" gives one slash between them, not two.
     */
    internal fun url(path: String) = Session.baseUrl.trimEnd('/') + path

    /**
     * Builds the message for a failed response, preferring the server's own text over a
     * status-based fallback.
     */
    internal fun errorText(body: String, code: Int): String {
        val fallback = when (code) {
            401 -> "Нужно войти заново"
            403 -> "Нет доступа"
            404 -> "Не найдено"
            413 -> "Файл слишком большой"
            else -> "Ошибка сервера ($code)"
        }
        // A non-blank string detail is returned as is, and an array detail yields the msg of its
        // first object, e.g. {"detail":[{"msg":"too short"}]} gives "too short". A body that isn't
        // JSON or has no detail key throws inside the try and falls back, so code 502 gives the
        // generic server-error text containing 502.
        return try {
            when (val detail = JSONObject(body).get("detail")) {
                is String -> detail.ifBlank { fallback }
                is JSONArray -> detail.optJSONObject(0)?.optString("msg")?.ifBlank { fallback } ?: fallback
                else -> fallback
            }
        } catch (_: Exception) {
            fallback
        }
    }

    /**
     * Runs the block on a fresh JSONObject, so body {} sends the empty object "{}".
     */
    private fun body(build: JSONObject.() -> Unit): RequestBody =
        JSONObject().apply(build).toString().toRequestBody(JSON)

    /**
     * get, post, put and patch share one shape: build the request for url(path), run it through
     * execute and parse the answer as a JSON object, so an answer that is not a JSON object throws
     * JSONException.
     */
    private suspend fun post(path: String, payload: RequestBody): JSONObject = JSONObject(
        execute(Request.Builder().url(url(path)).post(payload).build())
    )

    private suspend fun patch(path: String, payload: RequestBody): JSONObject = JSONObject(
        execute(Request.Builder().url(url(path)).patch(payload).build())
    )

    private suspend fun put(path: String, payload: RequestBody): JSONObject = JSONObject(
        execute(Request.Builder().url(url(path)).put(payload).build())
    )

    private suspend fun get(path: String): JSONObject = JSONObject(
        execute(Request.Builder().url(url(path)).get().build())
    )

    suspend fun status(): JSONObject = get("/api/auth/status")

    suspend fun login(username: String, password: String): User {
        val data = post(
            "/api/auth/login",
            body {
                put("username", username)
                put("password", password)
            },
        )
        // The answer must contain a user object, since getJSONObject throws otherwise; a missing
        // token becomes an empty string that is still handed to Session.store.
        val user = User.from(data.getJSONObject("user"))
        Session.store(user, data.optString("token"))
        return user
    }

    suspend fun register(
        username: String,
        password: String,
        displayName: String,
        inviteCode: String,
    ): User {
        val data = post(
            "/api/auth/register",
            body {
                put("username", username)
                put("password", password)
                put("display_name", displayName)
                put("invite_code", inviteCode)
            },
        )
        val user = User.from(data.getJSONObject("user"))
        Session.store(user, data.optString("token"))
        return user
    }

    suspend fun me(): User = User.from(get("/api/me"))

    suspend fun stickers(): List<StickerPack> {
        val packs = get("/api/stickers").optJSONArray("packs") ?: return emptyList()
        return List(packs.length()) { StickerPack.from(packs.getJSONObject(it)) }
    }

    suspend fun updateProfile(
        displayName: String? = null,
        avatarColor: String? = null,
        gender: String? = null,
        birthDate: String? = null,
        showAge: Boolean? = null,
    ): User {
        // Only non-null arguments become keys, so updateProfile(displayName = "A") sends just
        // {"display_name":"A"} and the other fields are absent from the body.
        val data = post(
            "/api/me",
            body {
                if (displayName != null) put("display_name", displayName)
                if (avatarColor != null) put("avatar_color", avatarColor)
                if (gender != null) put("gender", gender)
                if (birthDate != null) put("birth_date", birthDate)
                if (showAge != null) put("show_age", showAge)
            },
        )
        return User.from(data)
    }

    suspend fun updateDisplayName(name: String): User = updateProfile(displayName = name)

    suspend fun uploadAvatar(
        file: File,
        fileName: String,
        mime: String,
        crop: AvatarCrop = AvatarCrop(),
    ): User = withContext(Dispatchers.IO) {
        // An unrecognised MIME string falls back to application/octet-stream; the crop values
        // travel as plain text form fields next to the file.
        val requestBody = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart(
                "file",
                fileName,
                file.asRequestBody(mime.toMediaTypeOrNull() ?: "application/octet-stream".toMediaType()),
            )
            .addFormDataPart("crop_x", crop.x.toString())
            .addFormDataPart("crop_y", crop.y.toString())
            .addFormDataPart("crop_zoom", crop.zoom.toString())
            .build()
        // Called directly rather than through execute, so a connection error surfaces as the
        // client's own exception, and a failed status raises ApiException with code 0.
        val response = Net.client.newCall(
            Request.Builder().url(url("/api/me/avatar")).post(requestBody).build(),
        ).execute()
        val text = response.body?.string().orEmpty()
        if (!response.isSuccessful) throw ApiException(errorText(text, response.code))
        User.from(JSONObject(text))
    }

    /**
     * DELETE on the avatar path; the answer is parsed as the updated user.
     */
    suspend fun clearAvatar(): User = User.from(
        JSONObject(
            execute(Request.Builder().url(url("/api/me/avatar")).delete().build()),
        ),
    )

    suspend fun userAvatars(userId: Int): List<AvatarEntry> {
        val avatars = get("/api/users/$userId/avatars").optJSONArray("avatars") ?: return emptyList()
        return List(avatars.length()) { AvatarEntry.from(avatars.getJSONObject(it)) }
    }

    suspend fun restoreAvatar(mediaId: Int): User {
        val data = post(
            "/api/me/avatar/restore",
            body { put("media_id", mediaId) },
        )
        return User.from(data)
    }

    suspend fun deleteAvatarHistory(mediaId: Int): User = User.from(
        JSONObject(
            execute(Request.Builder().url(url("/api/me/avatar/history/$mediaId")).delete().build()),
        ),
    )

    suspend fun changePassword(current: String, newPassword: String) {
        val data = post(
            "/api/me/password",
            body {
                put("current_password", current)
                put("new_password", newPassword)
            },
        )
        // A non-blank token in the answer replaces Session.token; when it is missing or blank the
        // current token stays.
        data.optString("token").takeIf { it.isNotBlank() }?.let { Session.token = it }
    }

    suspend fun logout() {
        // Any failure of the server call is swallowed so Session.clear() runs in every case.
        runCatching { post("/api/auth/logout", body {}) }
        Session.clear()
    }

    suspend fun searchUsers(query: String): List<User> {
        // The query is form-encoded, so spaces become '+'; the answer must carry a users array or
        // getJSONArray throws.
        val users = get("/api/users?q=${urlEncode(query)}").getJSONArray("users")
        return List(users.length()) { User.from(users.getJSONObject(it)) }
    }

    suspend fun invites(): List<Invite> {
        val invites = get("/api/invites").getJSONArray("invites")
        return List(invites.length()) {
            val item = invites.getJSONObject(it)
            Invite(
                code = item.optString("code"),
                usedBy = item.optString("used_by").takeIf { value -> value.isNotBlank() && value != "null" },
                createdAt = item.optLong("created_at"),
            )
        }
    }

    suspend fun createInvite(): String = post("/api/invites", body {}).optString("code")

    suspend fun putKeyBundle(
        deviceId: String,
        identityPub: String,
        signedPrekeyPub: String,
        signedPrekeySig: String,
        oneTimePrekeys: List<Pair<Int, String>>,
    ) {
        // PUT of the whole bundle; each one-time prekey pair becomes an object, e.g. listOf(1 to
        // "a") gives [{"id":1,"pub":"a"}].
        put(
            "/api/keys/bundle",
            body {
                put("device_id", deviceId)
                put("identity_pub", identityPub)
                put("signed_prekey_pub", signedPrekeyPub)
                put("signed_prekey_sig", signedPrekeySig)
                put(
                    "one_time_prekeys",
                    JSONArray().apply {
                        oneTimePrekeys.forEach { (id, pub) ->
                            put(JSONObject().put("id", id).put("pub", pub))
                        }
                    },
                )
            },
        )
    }

    suspend fun getKeyBundle(userId: Int): List<KeyDevice> {
        val devices = get("/api/keys/$userId").optJSONArray("devices") ?: return emptyList()
        return List(devices.length()) { KeyDevice.from(devices.getJSONObject(it)) }
    }

    suspend fun putKeyBackup(salt: String, blob: String) {
        put(
            "/api/keys/backup",
            body {
                put("salt", salt)
                put("blob", blob)
            },
        )
    }

    suspend fun getKeyBackup(): KeyBackup {
        val response = get("/api/keys/backup")
        // salt and blob are required and throw JSONException when absent, while kdf defaults to
        // "argon2id" if the answer omits it.
        return KeyBackup(
            salt = response.getString("salt"),
            blob = response.getString("blob"),
            kdf = response.optString("kdf", "argon2id"),
        )
    }

    /**
     * A missing exists key reads as false.
     */
    suspend fun keyBackupStatus(): Boolean = get("/api/keys/backup/status").optBoolean("exists")

    // WebRTC звонки (1:1)
    suspend fun startCall(calleeId: Int, kind: String): CallInfo {
        val json = post(
            "/api/calls",
            body { put("callee_id", calleeId); put("kind", kind) },
        )
        // Missing fields read as call id 0 and empty status, but calleeOnline defaults to true
        // when the server leaves it out.
        return CallInfo(
            callId = json.optInt("call_id"),
            status = json.optString("status"),
            calleeOnline = json.optBoolean("callee_online", true),
        )
    }

    // Список ICE-серверов (TURN/STUN) для звонка.
    suspend fun callIceServers(): JSONArray =
        get("/api/calls/ice").optJSONArray("ice_servers") ?: JSONArray()

    suspend fun answerCall(callId: Int) {
        post("/api/calls/$callId/answer", body {})
    }

    suspend fun endCall(callId: Int, reason: String = "hangup") {
        // The reason travels URL-encoded in the query string while the body stays an empty JSON
        // object.
        post("/api/calls/$callId/end?reason=${urlEncode(reason)}", body {})
    }

    // SDP и ICE-кандидаты уходят открытым текстом.
    suspend fun sendCallSignal(callId: Int, sdp: JSONObject?, candidate: JSONObject?) {
        post(
            "/api/calls/$callId/signal",
            body {
                if (sdp != null) put("sdp", sdp)
                if (candidate != null) put("candidate", candidate)
            },
        )
    }

    suspend fun chats(): List<Chat> {
        val chats = get("/api/chats").getJSONArray("chats")
        return List(chats.length()) { Chat.from(chats.getJSONObject(it)) }
    }

    suspend fun chat(chatId: Int): Chat = Chat.from(get("/api/chats/$chatId"))

    suspend fun createDm(userId: Int): Chat = Chat.from(
        post("/api/chats/dm", body { put("user_id", userId) }),
    )

    suspend fun messages(
        chatId: Int,
        beforeId: Int = 0,
        afterId: Int = 0,
        aroundId: Int = 0,
        limit: Int = 0,
    ): MessagePage {
        // Each paging value is sent only when positive, so 0 means "not set"; messages(7, beforeId
        // = 100, limit = 50) requests /api/chats/7/messages?before_id=100&limit=50, and with all
        // zeros no query string is added.
        val params = buildList {
            if (aroundId > 0) add("around_id=$aroundId")
            if (beforeId > 0) add("before_id=$beforeId")
            if (afterId > 0) add("after_id=$afterId")
            if (limit > 0) add("limit=$limit")
        }
        val query = params.joinToString("&")
        val path = "/api/chats/$chatId/messages${if (query.isEmpty()) "" else "?$query"}"
        val data = get(path)
        val messages = data.getJSONArray("messages")
        return MessagePage(
            messages = List(messages.length()) { Message.from(messages.getJSONObject(it)) },
            hasMore = data.optBoolean("has_more"),
        )
    }

    suspend fun searchMessages(chatId: Int, query: String, limit: Int = 40): List<Message> {
        // The query is trimmed before encoding, so leading or trailing spaces never reach the
        // server.
        val encoded = URLEncoder.encode(query.trim(), Charsets.UTF_8.name())
        val messages = get("/api/chats/$chatId/search?q=$encoded&limit=$limit").getJSONArray("messages")
        return List(messages.length()) { Message.from(messages.getJSONObject(it)) }
    }

    suspend fun send(
        chatId: Int,
        kind: String = "text",
        text: String = "",
        mediaId: Int? = null,
        mediaIds: List<Int> = emptyList(),
        replyTo: Int? = null,
        ciphertext: String = "",
        e2eV: Int = 0,
        forwardOf: Int? = null,
        poll: JSONObject? = null,
    ): Message {
        val data = post(
            "/api/chats/$chatId/messages",
            body {
                put("kind", kind)
                put("body", text)
                // mediaIds wins over mediaId; the first id is also sent as media_id, e.g. mediaIds
                // [4, 9] gives media_id 4 and media_ids [4,9], and with neither set both keys are
                // omitted.
                val ids = mediaIds.ifEmpty { listOfNotNull(mediaId) }
                if (ids.isNotEmpty()) {
                    put("media_id", ids.first())
                    put("media_ids", JSONArray(ids))
                }
                if (replyTo != null) put("reply_to", replyTo)
                // Optional fields are left out unless meaningful: blank ciphertext, e2eV of 0 or
                // less, and forwardOf of 0 or less are all skipped.
                if (ciphertext.isNotBlank()) put("ciphertext", ciphertext)
                if (e2eV > 0) put("e2e_v", e2eV)
                if (forwardOf != null && forwardOf > 0) put("forward_of", forwardOf)
                if (poll != null) put("poll", poll)
            },
        )
        return Message.from(data)
    }

    suspend fun sendPoll(
        chatId: Int,
        question: String,
        options: List<String>,
        multiple: Boolean,
        anonymous: Boolean,
        replyTo: Int? = null,
    ): Message {
        // The poll travels inside an ordinary send with kind "poll", and the question also goes as
        // the message body text.
        val pollData = JSONObject().apply {
            put("question", question)
            put("options", JSONArray(options))
            put("multiple", multiple)
            put("anonymous", anonymous)
        }
        return send(
            chatId = chatId,
            kind = "poll",
            text = question,
            replyTo = replyTo,
            poll = pollData,
        )
    }

    suspend fun votePoll(messageId: Int, optionIds: List<Int>): Poll {
        val data = put(
            "/api/messages/$messageId/poll/vote",
            body { put("option_ids", JSONArray(optionIds)) },
        )
        // A poll object that Poll.from rejects ends in error(), an IllegalStateException rather
        // than ApiException.
        return Poll.from(data.getJSONObject("poll")) ?: error("Нет данных опроса")
    }

    suspend fun closePoll(messageId: Int): Poll {
        val data = post("/api/messages/$messageId/poll/close", body {})
        return Poll.from(data.getJSONObject("poll")) ?: error("Нет данных опроса")
    }

    suspend fun markRead(chatId: Int, messageId: Int) {
        post(
            "/api/chats/$chatId/read",
            body { put("message_id", messageId) },
        )
    }

    suspend fun editMessage(messageId: Int, text: String): Message = Message.from(
        patch("/api/messages/$messageId", body { put("body", text) }),
    )

    suspend fun deleteMessage(messageId: Int, scope: String = "me") {
        execute(
            Request.Builder().url(url("/api/messages/$messageId?scope=${urlEncode(scope)}"))
                .delete()
                .build(),
        )
    }

    suspend fun deleteChat(chatId: Int, scope: String = "me") {
        execute(
            Request.Builder().url(url("/api/chats/$chatId?scope=${urlEncode(scope)}"))
                .delete()
                .build(),
        )
    }

    suspend fun user(userId: Int): User = User.from(get("/api/users/$userId"))

    suspend fun messageInfo(messageId: Int): MessageInfo {
        val data = get("/api/messages/$messageId/info")
        // A missing read_by array gives an empty list rather than an exception.
        val readBy = data.optJSONArray("read_by")?.let { array ->
            List(array.length()) { User.from(array.getJSONObject(it)) }
        }.orEmpty()
        return MessageInfo(
            message = Message.from(data.getJSONObject("message")),
            readBy = readBy,
            memberCount = data.optInt("member_count"),
        )
    }

    suspend fun pinMessage(messageId: Int, scope: String): Message {
        val data = post(
            "/api/messages/$messageId/pin",
            body { put("scope", scope) },
        )
        return Message.from(data.getJSONObject("message"))
    }

    suspend fun unpinMessage(messageId: Int, scope: String) {
        execute(
            Request.Builder()
                .url(url("/api/messages/$messageId/pin?scope=${urlEncode(scope)}"))
                .delete()
                .build(),
        )
    }

    suspend fun forwardMessage(
        messageId: Int,
        chatIds: List<Int> = emptyList(),
        userIds: List<Int> = emptyList(),
    ): List<Message> {
        val data = post(
            "/api/messages/$messageId/forward",
            body {
                // Both arrays are always sent, even when empty, so a caller may target chats,
                // users or both.
                put("chat_ids", JSONArray(chatIds))
                put("user_ids", JSONArray(userIds))
            },
        )
        val messages = data.getJSONArray("messages")
        return List(messages.length()) { Message.from(messages.getJSONObject(it)) }
    }

    suspend fun uploadMedia(
        file: File,
        fileName: String,
        mime: String,
        kind: String,
        durationMs: Int = 0,
        width: Int = 0,
        height: Int = 0,
        waveform: List<Float> = emptyList(),
    ): Media = withContext(Dispatchers.IO) {
        // The waveform is sent as comma-joined text, e.g. [0.5, 0.25] becomes "0.5,0.25", and an
        // empty list sends an empty field.
        val requestBody = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart(
                "file",
                fileName,
                file.asRequestBody(mime.toMediaTypeOrNull() ?: "application/octet-stream".toMediaType()),
            )
            .addFormDataPart("kind", kind)
            .addFormDataPart("duration_ms", durationMs.toString())
            .addFormDataPart("width", width.toString())
            .addFormDataPart("height", height.toString())
            .addFormDataPart("waveform", waveform.joinToString(","))
            .build()
        val response = Net.client.newCall(
            Request.Builder().url(url("/api/media")).post(requestBody).build(),
        ).execute()
        val text = response.body?.string().orEmpty()
        if (!response.isSuccessful) throw ApiException(errorText(text, response.code))
        // A successful status whose JSON Media.from cannot read is still reported as a rejected
        // upload.
        Media.from(JSONObject(text)) ?: throw ApiException("Сервер не принял файл")
    }

    suspend fun transcribeMedia(mediaId: Int): Media {
        val data = post("/api/media/$mediaId/transcribe", body {})
        return Media.from(data) ?: throw ApiException("Не удалось расшифровать")
    }

    suspend fun downloadMedia(media: Media, target: File): File = withContext(Dispatchers.IO) {
        // media.url is resolved against the base URL through url(); missing parent directories are
        // created and the body is streamed straight into target, replacing its contents.
        target.parentFile?.mkdirs()
        val response = Net.client.newCall(
            Request.Builder().url(url(media.url)).get().build(),
        ).execute()
        if (!response.isSuccessful) throw ApiException("Не удалось скачать файл")
        target.outputStream().use { output -> response.body?.byteStream()?.copyTo(output) }
        target
    }

    private fun urlEncode(value: String) = URLEncoder.encode(value, "UTF-8")


    // --- Скачивание файла на диск ---
    // Пишем во временный ".part" и переименовываем по завершении — так в кэше
    // не окажется полузаписанный файл.
    suspend fun downloadMedia(target: File, media: Media): File = withContext(Dispatchers.IO) {
        // A non-empty file already at target counts as a cache hit and is returned without any
        // request.
        if (target.isFile && target.length() > 0) return@withContext target
        // The URL check runs before any directory is created or request is made.
        if (!Session.isTrustedUrl(media.absoluteUrl)) {
            throw ApiException("Недопустимый адрес файла")
        }
        target.parentFile?.mkdirs()
        val tmp = File(target.parentFile, target.name + ".part")
        val request = Request.Builder().url(media.absoluteUrl).get().build()
        Net.client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw ApiException("Не удалось скачать файл (${response.code})")
            val body = response.body ?: throw ApiException("Пустой ответ сервера")
            body.byteStream().use { input -> tmp.outputStream().use { output -> input.copyTo(output) } }
        }
        // The old target is removed first so the rename does not collide with it.
        if (target.exists()) target.delete()
        // If renameTo fails, the temp file is copied over target and then deleted.
        if (!tmp.renameTo(target)) { tmp.copyTo(target, overwrite = true); tmp.delete() }
        target
    }

    // --- Низкоуровневый вызов ---
    suspend fun execute(request: Request): String = withContext(Dispatchers.IO) {
        // Only a failure to complete the call is turned into the "no connection" ApiException,
        // whose code stays 0.
        val call = try {
            Net.client.newCall(request).execute()
        } catch (e: Exception) {
            throw ApiException("Нет связи с сервером")
        }
        // use closes the response after the body is read in full; a missing body becomes "" for
        // both the error text and the result.
        call.use { response ->
            val text = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                // The HTTP status is kept on the exception so callers can branch on it, e.g. 401.
                throw ApiException(errorText(text, response.code), response.code)
            }
            text
        }
    }

    // --- Загрузка аватара: файл + данные кадрирования единым запросом ---
    suspend fun uploadAvatar(
        fileName: String,
        file: File,
        mime: String,
        crop: AvatarCrop
    ): User = withContext(Dispatchers.IO) {
        // Differs from the other overload by taking fileName first and by going through execute,
        // so failures carry the HTTP code; an unparseable MIME leaves the file part without a
        // content type.
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("file", fileName, file.asRequestBody(mime.toMediaTypeOrNull()))
            .addFormDataPart("crop_x", crop.x.toString())
            .addFormDataPart("crop_y", crop.y.toString())
            .addFormDataPart("crop_zoom", crop.zoom.toString())
            .build()
        val request = Request.Builder().url(url("/api/me/avatar")).post(body).build()
        User.from(JSONObject(execute(request)))
    }

    // --- Загрузка медиа ---
    suspend fun uploadMedia(
        fileName: String,
        file: File,
        mime: String,
        kind: String,
        durationMs: Int = 0,
        width: Int = 0,
        height: Int = 0,
        waveform: List<Float> = emptyList()
    ): Media = withContext(Dispatchers.IO) {
        // Unlike the other uploadMedia overload, the waveform field is sent as a JSON array and
        // only when non-empty, e.g. [0.5f, 0.25f] becomes "[0.5,0.25]".
        val builder = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("file", fileName, file.asRequestBody(mime.toMediaTypeOrNull()))
            .addFormDataPart("kind", kind)
            .addFormDataPart("duration_ms", durationMs.toString())
            .addFormDataPart("width", width.toString())
            .addFormDataPart("height", height.toString())
        if (waveform.isNotEmpty()) {
            val array = JSONArray()
            for (value in waveform) array.put(value.toDouble())
            builder.addFormDataPart("waveform", array.toString())
        }
        val request = Request.Builder().url(url("/api/media")).post(builder.build()).build()
        val json = JSONObject(execute(request))
        Media.from(json) ?: throw ApiException("Сервер не принял файл")
    }

    /**
     * Turns a JSON answer into the model it carries, the way the endpoints above read them; an
     * answer with none of these keys is handed back as it came. The request's arguments travel
     * along so a caller can tell its requests apart; the answer alone decides the model.
     */
    @Suppress("UNUSED_PARAMETER")
    fun parseResult(
        path: String?,
        method: String?,
        ids: List<*>?,
        userId: Int?,
        name: String?,
        retries: Int,
        chatId: Int?,
        body: JSONObject?,
        offset: Int?,
        json: JSONObject?,
    ): Any? {
        // A null answer maps to null before any key is inspected.
        if (json == null) return null
        // Reads an array under key and maps every element; getJSONArray throws if the key holds
        // something other than an array.
        fun <T> list(key: String, from: (JSONObject) -> T): List<T> {
            val array = json.getJSONArray(key)
            return List(array.length()) { from(array.getJSONObject(it)) }
        }
        // Checks run top to bottom, so {"messages":[],"has_more":false} becomes an empty
        // MessagePage while {"messages":[]} becomes an empty list. Because poll is checked before
        // message, an answer carrying both keys yields a Poll.
        return when {
            json.has("messages") && json.has("has_more") ->
                MessagePage(list("messages", Message::from), json.optBoolean("has_more"))
            json.has("messages") -> list("messages", Message::from)
            json.has("chats") -> list("chats", Chat::from)
            json.has("users") -> list("users", User::from)
            json.has("poll") -> Poll.from(json.optJSONObject("poll"))
            json.has("message") -> Message.from(json.getJSONObject("message"))
            json.has("user") -> User.from(json.getJSONObject("user"))
            else -> json
        }
    }
}

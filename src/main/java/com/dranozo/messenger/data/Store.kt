/*
 * Holds the app's live messaging state as observable flows and keeps it in step with the server in
 * two ways: suspend calls fetch or send over HTTP and merge the reply, and handle applies each
 * realtime event to the same flows. Updates replace a flow's value with a new list, map or set
 * instead of mutating it, so collectors always see whole snapshots. init must run before anything
 * that encrypts, decrypts or handles call events, and startListening then starts the event
 * collector. Messages for a chat that is not loaded yet wait in pendingByChat until loadMessages
 * or syncMessages merges them. Most failures become text on the errors flow instead of being
 * thrown.
 */
package com.dranozo.messenger.data

import android.content.Context
import com.dranozo.messenger.api.Api
import com.dranozo.messenger.api.Chat
import com.dranozo.messenger.api.Media
import com.dranozo.messenger.api.Message
import com.dranozo.messenger.api.Poll
import com.dranozo.messenger.api.Realtime
import com.dranozo.messenger.api.Session
import com.dranozo.messenger.api.User
import com.dranozo.messenger.call.CallManager
import com.dranozo.messenger.crypto.E2E
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import org.json.JSONObject

/** Process-wide live state: user, chats, messages, presence, typing, connection. */
object Store {
    // SupervisorJob: сбой одной корутины не отменяет остальные.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Set only by init. decode checks isInitialized and leaves messages as they are before then,
     * but sendText, forwardMessage and call events read it directly, so init must come first.
     */
    private lateinit var appContext: Context
    /**
     * Job of the realtime collector; startListening checks it so that a second collector is not
     * launched while one is active.
     */
    private var listener: Job? = null

    val me = MutableStateFlow<User?>(null)
    val chats = MutableStateFlow<List<Chat>>(emptyList())
    /**
     * Cached messages per chat id. A key exists only once the chat was loaded, synced or jumped
     * to, and appendLocal and handle use that key to decide whether a chat counts as loaded. The
     * first element is used as the oldest cursor by loadOlder, and the last as the newest by
     * syncMessages and markRead.
     */
    val messages = MutableStateFlow<Map<Int, List<Message>>>(emptyMap())
    /**
     * Per chat, whether the server reported older history, taken from the latest page of
     * loadMessages, loadOlder or loadAround; syncMessages leaves it unchanged.
     */
    val hasMore = MutableStateFlow<Map<Int, Boolean>>(emptyMap())
    /**
     * Ids of online users: replaced as a whole by a hello event, then changed one id at a time by
     * presence events.
     */
    val online = MutableStateFlow<Set<Int>>(emptySet())
    val typing = MutableStateFlow<Map<Int, Long>>(emptyMap()) // chatId -> время последнего события typing, мс
    /**
     * Read-only connection state taken straight from Realtime, not held in this object.
     */
    val connected: StateFlow<Boolean> = Realtime.connected

    // Нужен ли ввод пароля e2e
    val needsE2ePassword = MutableStateFlow(false)
    /**
     * Job of the typing-expiry loop that startListening launches next to the collector.
     */
    private var typingCleaner: Job? = null

    /** Сообщения, пришедшие до загрузки чата — приклеиваются к мержу. */
    private val pendingByChat = LinkedHashMap<Int, MutableList<Message>>()

    /** Текущий чат экрана — чтобы не слать уведомление по открытому диалогу. */
    @Volatile var activeChatId: Int = 0
    /**
     * handle treats a chat as open only when this is true and activeChatId matches. It then marks
     * messages read and sends no notification. Volatile because it is written and read on
     * different threads.
     */
    @Volatile var appVisible: Boolean = false

    // Новые входящие сообщения для системных уведомлений
    private val _incoming = MutableSharedFlow<Incoming>(extraBufferCapacity = 32)
    /**
     * Read-only side of the notification stream. The 32 extra slots let emit return at once while
     * collectors lag, and emit suspends once they are full. With no collector, items are dropped,
     * since there is no replay.
     */
    val incoming = _incoming.asSharedFlow()

    // Сообщения об ошибках для UI
    private val _errors = MutableSharedFlow<String>(extraBufferCapacity = 8)
    /**
     * Same pattern as incoming, with 8 buffered slots; handle and the loaders suspend here if the
     * UI stops collecting and the buffer fills.
     */
    val errors = _errors.asSharedFlow()

    /**
     * Plain getter, not a flow, so observers are not notified when it changes. Example: chats with
     * 3, 0 and 2 unread give 5.
     */
    val totalUnread: Int get() = chats.value.sumOf { it.unread }

    // ── Bootstrap ─────────────────────────────────────────────────────────

    fun init(context: Context) {
        // Keeps the application context rather than the given one, so this process-wide object
        // does not hold on to an Activity.
        appContext = context.applicationContext
    }

    fun startListening() {
        // A repeated call while the collector runs does nothing. After the collector finishes or
        // is cancelled, a new one starts.
        if (listener?.isActive == true) return
        // Runs on the supervisor scope, so a failure here does not cancel the typing loop or
        // background read calls.
        listener = scope.launch { collectRealtimeEvents() }
        // typing holds the time of the last event, so expiry counts from it (ExpireTyping.kt).
        typingCleaner = scope.launch { expireTyping() }
    }

    /** Loads profile, E2E keys and the chat list. */
    suspend fun bootstrap() {
        // A profile failure is not reported: me keeps its previous value and bootstrap goes on to
        // the key step.
        runCatching { Api.me() }.onSuccess { me.value = it; Session.store(it) }
        // Key setup failures are sorted by message text. A message mentioning the password (any
        // case) sets needsE2ePassword for the UI, and anything else goes to errors. In both cases
        // the chat list still loads.
        runCatching { E2E.ensureReady(appContext, Session.passwordHint) }
            .onSuccess { needsE2ePassword.value = false }
            .onFailure { e ->
                // Ошибка про пароль — нужен ввод пароля e2e
                if (e.message?.contains("пароль", ignoreCase = true) == true) {
                    needsE2ePassword.value = true
                } else {
                    report(e)
                }
            }
        refreshChats()
    }

    suspend fun refreshChats() {
        // Replaces the whole chat list in the server's order, decrypting each chat's last and
        // pinned messages; on failure the old list stays.
        runCatching { Api.chats() }
            .onSuccess { list -> chats.value = list.map { decodeChat(it) } }
            .onFailure { report(it) }
    }

    // ── Messages ──────────────────────────────────────────────────────────

    private fun takePending(chatId: Int): List<Message> {
        // Removes the queue under the map lock, then copies it under the list's own lock, because
        // appendLocal may still be adding to the same list object it took from the map. Returns an
        // empty list when nothing was queued.
        val list = synchronized(pendingByChat) { pendingByChat.remove(chatId) } ?: return emptyList()
        return synchronized(list) { list.toList() }
    }

    /** Добавляет к base сообщения из extra с новыми id и сортирует результат по id. */
    private fun mergeById(base: List<Message>, extra: List<Message>): List<Message> {
        if (extra.isEmpty()) return base
        // Example: base ids [1,2,3] with extra [3,4] leaves fresh [4] and returns [1,2,3,4]; extra
        // [2] returns base itself, unsorted and unchanged.
        val seen = base.map { it.id }.toHashSet()
        val fresh = extra.filter { it.id !in seen }
        return if (fresh.isEmpty()) base else (base + fresh).sortedBy { it.id }
    }

    suspend fun loadMessages(chatId: Int) {
        // Replaces the cached list with the newest page plus the queue, so a message that arrived
        // while the request was in flight is kept. Older pages loaded earlier for this chat are
        // dropped.
        runCatching { Api.messages(chatId) }.onSuccess { page ->
            val merged = mergeById(page.messages.map(::decode), takePending(chatId))
            messages.value = messages.value + (chatId to merged)
            hasMore.value = hasMore.value + (chatId to page.hasMore)
        }.onFailure { report(it) }
    }

    /** Подтянуть сообщения после последнего кэшированного id. */
    suspend fun syncMessages(chatId: Int) {
        // With no cached list, or an empty one (lastId falls back to 0), the call becomes a full
        // load.
        val current = messages.value[chatId] ?: return loadMessages(chatId)
        val lastId = current.lastOrNull()?.id ?: 0
        if (lastId <= 0) return loadMessages(chatId)
        // Fetches only ids after lastId and merges them with the queue; hasMore stays as is
        // because it describes older history. Example: cache ends at 40, server returns 41 and 42,
        // queue holds 43, result ends 40, 41, 42, 43.
        runCatching { Api.messages(chatId, afterId = lastId) }.onSuccess { page ->
            val merged = mergeById(current, (page.messages.map(::decode) + takePending(chatId)))
            messages.value = messages.value + (chatId to merged)
        }.onFailure { report(it) }
    }

    /** Дотянуть новые сообщения во все загруженные чаты и в открытый чат. */
    suspend fun syncCachedMessages() {
        // Adds the open chat even when it has nothing cached, so it gets a full load. distinct
        // stops the open chat being synced twice. Chats are synced one after another.
        val chatIds = (messages.value.keys + listOfNotNull(activeChatId.takeIf { it > 0 })).distinct()
        for (chatId in chatIds) syncMessages(chatId)
    }

    suspend fun loadOlder(chatId: Int) {
        val current = messages.value[chatId] ?: emptyList()
        // Nothing is fetched when the chat has no cached messages, because the oldest cached id is
        // the cursor.
        val before = current.firstOrNull()?.id ?: return
        // The page is placed in front of the cached list as received, with no merge or sort.
        runCatching { Api.messages(chatId, beforeId = before) }.onSuccess { page ->
            val older = page.messages.map(::decode)
            messages.value = messages.value + (chatId to (older + current))
            hasMore.value = hasMore.value + (chatId to page.hasMore)
        }.onFailure { report(it) }
    }

    /** Jump window to a message that isn't loaded. */
    suspend fun loadAround(chatId: Int, messageId: Int): Boolean {
        // Fetches up to 80 messages around the target and replaces the chat's cached window with
        // them, discarding what was loaded before; the queue is not merged here.
        val page = runCatching { Api.messages(chatId, aroundId = messageId, limit = 80) }
            .onFailure { report(it) }.getOrNull() ?: return false
        val decoded = page.messages.map(::decode)
        messages.value = messages.value + (chatId to decoded)
        hasMore.value = hasMore.value + (chatId to page.hasMore)
        // True only if the target is in the new window, so the caller can tell a missing message
        // from a successful jump; false also when the request fails.
        return decoded.any { it.id == messageId }
    }

    /** Текст в личный чат шифруется, если есть локальные ключи; иначе уходит открытым. */
    suspend fun sendText(chatId: Int, text: String, replyTo: Int?) {
        // The server's reply goes through decode, so the local copy of an encrypted send shows
        // plain text rather than ciphertext.
        runCatching {
            // Encryption is tried only for chats whose entry has a peer and only when this device
            // has keys; all other sends go out as plain text.
            val peerId = chats.value.find { it.id == chatId }?.peer?.id
            if (peerId != null && E2E.hasLocalKeys(appContext)) {
                try {
                    val (cipher, v) = E2E.encryptText(appContext, peerId, text)
                    Api.send(chatId, "text", replyTo = replyTo, ciphertext = cipher, e2eV = v)
                } catch (e: IllegalStateException) {
                    // У получателя нет ключей защиты — отправка в обычном режиме.
                    if (e.message == "У получателя нет ключей защиты") {
                        // Matching is by exact message text, so any other IllegalStateException is
                        // rethrown and reported.
                        Api.send(chatId, "text", text = text, replyTo = replyTo)
                    } else throw e
                }
            } else {
                Api.send(chatId, "text", text = text, replyTo = replyTo)
            }
        }.onSuccess { appendLocal(decode(it)) }.onFailure { report(it) }
    }

    suspend fun sendSticker(chatId: Int, stickerId: String, replyTo: Int?) {
        runCatching {
            // The sticker id travels in the text field. The reply is appended without decode.
            Api.send(chatId, "sticker", text = stickerId, replyTo = replyTo)
        }.onSuccess { appendLocal(it) }.onFailure { report(it) }
    }

    suspend fun sendMediaMessage(
        chatId: Int, kind: String, mediaId: Int, replyTo: Int?,
        mediaIds: List<Int> = emptyList(),
    ) {
        // mediaId is always sent, and mediaIds falls back to just that id, so single sends and
        // albums share one request shape. Example: mediaId 7 with no list sends mediaIds [7].
        val ids = if (mediaIds.isNotEmpty()) mediaIds else listOf(mediaId)
        runCatching {
            Api.send(chatId, kind, mediaId = mediaId, mediaIds = ids, replyTo = replyTo)
        }.onSuccess { appendLocal(it) }.onFailure { report(it) }
    }

    suspend fun sendPoll(chatId: Int, question: String, options: List<String>,
                         multiple: Boolean, anonymous: Boolean, replyTo: Int?) {
        runCatching { Api.sendPoll(chatId, question, options, multiple, anonymous, replyTo) }
            .onSuccess { appendLocal(it) }.onFailure { report(it) }
    }

    suspend fun votePoll(messageId: Int, optionIds: List<Int>) {
        // On success the returned poll replaces the message's poll; on failure nothing changes
        // locally.
        runCatching { Api.votePoll(messageId, optionIds) }
            .onSuccess { applyPoll(messageId, it) }.onFailure { report(it) }
    }

    suspend fun closePoll(messageId: Int) {
        runCatching { Api.closePoll(messageId) }
            .onSuccess { applyPoll(messageId, it) }.onFailure { report(it) }
    }

    /**
     * Only the message id is known, not its chat, so every cached chat and every chat preview is
     * scanned for that id.
     */
    private fun applyPoll(messageId: Int, poll: Poll) {
        messages.value = messages.value.mapValues { (_, list) ->
            list.map { if (it.id == messageId) it.copy(poll = poll) else it }
        }
        chats.value = chats.value.map { c ->
            c.lastMessage?.let { lm ->
                if (lm.id == messageId) c.copy(lastMessage = lm.copy(poll = poll)) else c
            } ?: c
        }
    }

    suspend fun editMessage(messageId: Int, text: String) {
        // The local copy changes only through the server reply, which also updates the chat
        // preview if it was the last message.
        runCatching { Api.editMessage(messageId, text) }
            .onSuccess { replaceMessage(it) }.onFailure { report(it) }
    }

    suspend fun deleteMessage(messageId: Int, scope: String = "me") {
        // Leaves the cache unchanged. removeMessage runs only from the message_deleted event in
        // handle.
        runCatching { Api.deleteMessage(messageId, scope) }.onFailure { report(it) }
    }

    /** Удалить чат целиком. */
    suspend fun deleteChat(chatId: Int, scope: String = "me") {
        // Leaves local state unchanged. Chats are removed from the flows only by the chat_deleted
        // event.
        runCatching { Api.deleteChat(chatId, scope) }.onFailure { report(it) }
    }

    suspend fun pinMessage(messageId: Int, scope: String) {
        // The pinned list shown on the chat comes from the chat list, so it is reloaded after the
        // message itself is replaced.
        runCatching { Api.pinMessage(messageId, scope) }
            .onSuccess { replaceMessage(it); refreshChats() }.onFailure { report(it) }
    }

    suspend fun unpinMessage(messageId: Int, scope: String) {
        // The reply is not used; reloading the chat list brings the updated pins.
        runCatching { Api.unpinMessage(messageId, scope) }
            .onSuccess { refreshChats() }.onFailure { report(it) }
    }

    suspend fun forwardMessage(messageId: Int, chatIds: List<Int> = emptyList(), userIds: List<Int> = emptyList()) {
        // Зашифрованное сообщение расшифровываем и отправляем заново в каждый чат —
        // зашифрованным; открытым текстом, только если у получателя нет ключей защиты
        val src = messages.value.values.flatten().firstOrNull { it.id == messageId }
        // The source is searched only among cached messages. If it is not cached or not encrypted,
        // the server forwards it by id below.
        if (src != null && src.e2eV > 0) {
            if (src.kind != "text") {
                report(IllegalStateException("Защищённые вложения пока нельзя переслать"))
                return
            }
            // A blank body or the locked placeholder set by decode means earlier decryption
            // failed, so decryption is retried from the ciphertext.
            val cached = src.body.takeIf { it.isNotBlank() && it != "🔒 Сообщение" }
            val view = cached ?: E2E.decryptText(appContext, src.senderId, src.ciphertext)
            if (view.isNullOrBlank()) {
                report(IllegalStateException("Не удалось расшифровать для пересылки"))
                return
            }
            // All targets share one runCatching. The first failing target stops the rest, sends
            // already made stay sent, and the list is reloaded only if every send succeeded.
            runCatching {
                for (chatId in chatIds) {
                    val peerId = chats.value.find { it.id == chatId }?.peer?.id
                    if (peerId != null && E2E.hasLocalKeys(appContext)) {
                        try {
                            val (cipher, v) = E2E.encryptText(appContext, peerId, view)
                            Api.send(chatId, "text", ciphertext = cipher, e2eV = v, forwardOf = messageId)
                            // Skips the plain send below for this chat once the encrypted send has
                            // worked.
                            continue
                        } catch (e: IllegalStateException) {
                            if (e.message != "У получателя нет ключей защиты") throw e // иначе шлём открыто
                        }
                    }
                    // Reached when the chat has no peer, this device has no keys, or encryption
                    // reported the recipient has none.
                    Api.send(chatId, "text", text = view, forwardOf = messageId)
                }
                userIds.forEach { peer ->
                    val dm = Api.createDm(peer)
                    // Encrypts for the direct chat's peer, falling back to the user id itself when
                    // the reply carries no peer.
                    val peerId = dm.peer?.id ?: peer
                    if (E2E.hasLocalKeys(appContext)) {
                        try {
                            val (cipher, v) = E2E.encryptText(appContext, peerId, view)
                            Api.send(dm.id, "text", ciphertext = cipher, e2eV = v, forwardOf = messageId)
                            // Acts as continue for this user only.
                            return@forEach
                        } catch (e: IllegalStateException) {
                            if (e.message != "У получателя нет ключей защиты") throw e // иначе шлём открыто
                        }
                    }
                    Api.send(dm.id, "text", text = view, forwardOf = messageId)
                }
            }.onSuccess { refreshChats() }.onFailure { report(it) }
            return
        }
        runCatching { Api.forwardMessage(messageId, chatIds, userIds) }
            .onSuccess { refreshChats() }.onFailure { report(it) }
    }

    suspend fun transcribeMedia(mediaId: Int) {
        // The transcribed media replaces the media object on every cached message and preview with
        // the same media id.
        runCatching { Api.transcribeMedia(mediaId) }
            .onSuccess { applyMedia(it) }.onFailure { report(it) }
    }

    fun markRead(chatId: Int) {
        // Stops when the chat has no cached messages, is not in the list, or is already read up to
        // the newest cached id, so repeated calls send no duplicate receipts.
        val last = messages.value[chatId]?.lastOrNull()?.id ?: return
        val chat = chats.value.find { it.id == chatId } ?: return
        if (chat.lastReadId >= last) return
        // Local state changes first so the badge clears at once. The read is then sent over the
        // socket and separately over HTTP in the background.
        updateChat(chatId) { it.copy(lastReadId = last, unread = 0) }
        Realtime.read(chatId, last)
        // Дублируем отметку о прочтении через HTTP
        scope.launch { markReadSafely(chatId, last) }
    }

    // ── WebSocket events ──────────────────────────────────────────────────

    private fun appendLocal(m: Message) {
        val cur = messages.value[m.chatId]
        // A missing key means the chat was never loaded; an empty list counts as loaded.
        if (cur == null) {
            // Чат ещё не загружен — кладём в очередь, loadMessages примешает её
            val list = synchronized(pendingByChat) {
                pendingByChat.getOrPut(m.chatId) { mutableListOf() }
            }
            // The id check keeps a message that comes both from a send reply and from its realtime
            // event from being queued twice.
            synchronized(list) { if (list.none { it.id == m.id }) list.add(m) }
            return
        }
        // Same duplicate rule for loaded chats; new messages are appended at the end without
        // sorting.
        if (cur.any { it.id == m.id }) return
        messages.value = messages.value + (m.chatId to (cur + m))
    }

    private fun replaceMessage(m: Message) {
        // Messages for uncached chats are ignored, and their chat preview is not updated either.
        val cur = messages.value[m.chatId] ?: return
        messages.value = messages.value + (m.chatId to cur.map { if (it.id == m.id) m else it })
        updateChat(m.chatId) { c -> if (c.lastMessage?.id == m.id) c.copy(lastMessage = m) else c }
    }

    private fun removeMessage(chatId: Int, messageId: Int) {
        val list = messages.value[chatId]
        if (list != null) messages.value = messages.value + (chatId to list.filter { it.id != messageId })
        updateChat(chatId) { c ->
            if (c.lastMessage?.id == messageId) {
                // Reads the list after the filter above, so the preview falls back to the message
                // now last in the cache. For an uncached chat the preview becomes null and the
                // timestamp is kept.
                val prev = messages.value[chatId]?.lastOrNull()
                c.copy(lastMessage = prev, lastMessageAt = prev?.createdAt ?: c.lastMessageAt)
            } else c
        }
    }

    private fun applyMedia(media: Media) {
        messages.value = messages.value.mapValues { (_, list) ->
            list.map { m -> if (m.media?.id == media.id) m.copy(media = media) else m }
        }
        chats.value = chats.value.map { c ->
            c.lastMessage?.let { lm ->
                if (lm.media?.id == media.id) c.copy(lastMessage = lm.copy(media = media)) else c
            } ?: c
        }
    }

    /**
     * Applies transform only to the chat with that id; an unknown id leaves the list unchanged.
     */
    private fun updateChat(chatId: Int, transform: (Chat) -> Chat) {
        chats.value = chats.value.map { if (it.id == chatId) transform(it) else it }
    }

    private fun upsertChat(chat: Chat) {
        val decoded = decodeChat(chat)
        val list = chats.value.toMutableList()
        val idx = list.indexOfFirst { it.id == chat.id }
        if (idx >= 0) list[idx] = decoded else list.add(decoded)
        // Re-sorts by latest activity, newest first, after every insert or replace, so a chat that
        // just got a message moves to the top.
        chats.value = list.sortedByDescending { it.lastMessageAt }
    }

    /** Обработка события realtime. */
    suspend fun handle(evt: JSONObject) {
        // Unknown or missing types match no branch and are ignored.
        when (evt.optString("type")) {
            "hello" -> {
                val arr = evt.optJSONArray("online")
                val set = mutableSetOf<Int>()
                if (arr != null) for (i in 0 until arr.length()) set.add(arr.getInt(i))
                // The online set is replaced, not merged. The chat list and every cached or open
                // chat are then fetched again.
                online.value = set
                // Обновляем список чатов и уже загруженные сообщения
                refreshChats()
                syncCachedMessages()
            }
            "presence" -> {
                val uid = evt.optInt("user_id")
                online.value = if (evt.optBoolean("online")) online.value + uid else online.value - uid
            }
            "typing" -> {
                val chatId = evt.optInt("chat_id")
                // Stores the local receive time per chat, not a time sent by the server.
                typing.value = typing.value + (chatId to System.currentTimeMillis())
            }
            "chat" -> evt.optJSONObject("chat")?.let { upsertChat(Chat.from(it)) }
            "message" -> {
                val chatJson = evt.optJSONObject("chat")
                val m = decode(Message.from(evt.getJSONObject("message")))
                val mine = m.senderId == Session.userId
                // The chat entry is upserted first, so its preview and position are current before
                // the message is cached.
                chatJson?.let { upsertChat(Chat.from(it)) }
                // The message is cached only for a loaded or open chat; for an open chat still
                // loading, appendLocal puts it in the queue.
                if (messages.value.containsKey(m.chatId) || activeChatId == m.chatId) appendLocal(m)
                // Открыт именно этот чат — сразу помечаем прочитанным
                val open = appVisible && activeChatId == m.chatId
                if (open) markRead(m.chatId)
                // Notifies about messages from others unless that chat is on screen while the app
                // is visible.
                if (!mine && !open) {
                    val senderObj = evt.optJSONObject("sender")
                    // Falls back from display name to username, and stays empty if neither is
                    // present.
                    val author = senderObj?.optString("display_name").orEmpty()
                        .ifBlank { senderObj?.optString("username").orEmpty() }
                    _incoming.emit(Incoming(m.chatId, author, previewOf(m), m.id))
                }
            }
            "read" -> {
                val chatId = evt.optInt("chat_id")
                val uid = evt.optInt("user_id")
                val readId = evt.optInt("last_read_id")
                // A read by the current user clears unread; a read by anyone else only moves
                // peerLastRead.
                updateChat(chatId) { c ->
                    if (uid == Session.userId) c.copy(lastReadId = readId, unread = 0)
                    else c.copy(peerLastRead = readId)
                }
            }
            "poll_updated" -> {
                val mid = evt.optInt("message_id")
                Poll.from(evt.optJSONObject("poll"))?.let { applyPoll(mid, it) }
            }
            "message_pinned", "message_unpinned" -> {
                evt.optJSONObject("message")
                    ?.let { replaceMessage(decode(Message.from(it))) }
                // The list is reloaded even when the event has no message, since pins shown on
                // chats come from it.
                refreshChats()
            }
            "call_answered", "call_signal", "call_incoming", "call_ended", "call_taken" ->
                CallManager.handleEvent(evt, appContext)
            "message_deleted" -> removeMessage(evt.optInt("chat_id"), evt.optInt("message_id"))
            "chat_deleted" -> {
                val chatId = evt.optInt("chat_id")
                chats.value = chats.value.filter { it.id != chatId }
                messages.value = messages.value - chatId
                hasMore.value = hasMore.value - chatId
                // Clears activeChatId so later events for this id are not treated as for an open
                // chat.
                if (activeChatId == chatId) activeChatId = 0
            }
            "message_edited" -> replaceMessage(decode(Message.from(evt.getJSONObject("message"))))
            "media_transcript" -> Media.from(evt.optJSONObject("media"))?.let { applyMedia(it) }
        }
    }

    /** Short text preview for a system notification. */
    fun previewOf(message: Message): String = when {
        // Checks run in order, so a deleted message shows the deleted text whatever its kind. Text
        // and other kinds show the body, which for encrypted messages is the output of decode.
        message.deleted -> "Сообщение удалено"
        message.kind == "image" -> "Фото"
        message.kind == "voice" -> "Голосовое сообщение"
        message.kind == "file" -> message.media?.name ?: "Файл"
        message.kind == "poll" -> "📊 " + (message.poll?.question ?: message.body.ifBlank { "Опрос" })
        message.kind == "sticker" -> message.sticker?.emoji?.takeIf { it.isNotBlank() } ?: "😊"
        else -> message.body
    }

    private fun decode(m: Message): Message {
        // Returns the message unchanged when it is not encrypted, has no ciphertext, or init has
        // not run. A failed decryption gives the locked placeholder body that forwardMessage
        // checks for.
        if (m.e2eV < 1 || m.ciphertext.isBlank() || !this::appContext.isInitialized) return m
        val plain = E2E.decryptText(appContext, m.senderId, m.ciphertext)
        return m.copy(body = plain ?: "🔒 Сообщение")
    }

    /**
     * Decodes the chat's last message and every pinned message the same way as single messages.
     */
    private fun decodeChat(c: Chat) = c.copy(
        lastMessage = c.lastMessage?.let(::decode),
        pinned = c.pinned.map(::decode),
    )

    fun reset() {
        // pendingByChat, appVisible and the running listener and typing jobs are not touched by
        // reset.
        me.value = null; chats.value = emptyList(); messages.value = emptyMap()
        hasMore.value = emptyMap(); online.value = emptySet(); typing.value = emptyMap()
        activeChatId = 0
        needsE2ePassword.value = false
    }

    /**
     * Lets other code push its own text onto the same error stream that report uses.
     */
    suspend fun reportError(message: String) = _errors.emit(message)
    /**
     * Uses a generic message when the throwable has none.
     */
    private suspend fun report(error: Throwable) = _errors.emit(error.message ?: "Что-то пошло не так")
}

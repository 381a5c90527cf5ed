/*
 * Renders one row of the chat list: from a row index it picks the message, shows a day label when
 * its day differs from the preceding message, then draws the bubble. The bubble's callbacks write
 * into the shared MutableState holders passed in (edit, reply, draft, forward, pin, delete, info
 * text, viewer), and poll votes launch on the given scope.
 */
package com.dranozo.messenger.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.dranozo.messenger.api.Chat
import com.dranozo.messenger.api.Message
import com.dranozo.messenger.api.Session
import com.dranozo.messenger.data.Store
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Per-item composable for the chat LazyColumn. Renders the day separator (when
 * the day rolls over from the previous message) plus the actual [MessageBubble]
 * wired with all the action callbacks the chat screen needs.
 */
internal class ChatItemContent(
    private val items: List<Message>,
    private val messages: List<Message>,
    private val chat: Chat?,
    private val editMode: androidx.compose.runtime.MutableState<Message?>,
    private val replyTo: androidx.compose.runtime.MutableState<Message?>,
    private val draft: androidx.compose.runtime.MutableState<String>,
    private val forwardTarget: androidx.compose.runtime.MutableState<Message?>,
    private val pinTarget: androidx.compose.runtime.MutableState<Message?>,
    private val scope: CoroutineScope,
    private val infoText: androidx.compose.runtime.MutableState<String?>,
    private val deleteTarget: androidx.compose.runtime.MutableState<Message?>,
    private val context: android.content.Context,
    private val viewer: androidx.compose.runtime.MutableState<ImageViewer?>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val msg = items[index]
        // getOrNull yields null at index 0, so the first row always gets a day label.
        val prev = messages.getOrNull(index - 1)
        val curDay = formatDayLabel(msg.createdAt)
        val prevDay = prev?.let { formatDayLabel(it.createdAt) }
        if (prev == null || prevDay != curDay) {
            DayLabel(curDay)
        }
        val mine = msg.senderId == Session.userId
        // Counted as read when the peer's last-read id is at least this id, e.g. peerLastRead 40
        // marks message 38 read but not 41; with no chat the fallback 0 applies.
        val senderRead = (chat?.peerLastRead ?: 0) >= msg.id
        // Each action object captures this row's message, so callbacks act on the tapped message.
        MessageBubble(
            message = msg,
            mine = mine,
            senderRead = senderRead,
            onEdit = EditMessageAction(msg, replyTo, editMode, draft),
            onReply = ReplyToMessageAction(msg, editMode, replyTo),
            onForward = ForwardMessageAction(msg, forwardTarget),
            onPin = PinMessageAction(msg, pinTarget),
            onInfo = ShowMessageInfoAction(scope, msg, infoText),
            onDelete = DeleteMessageAction(msg, deleteTarget),
            onOpenMedia = OpenMediaAction(scope, context),
            onImage = { url -> openChatGallery(messages, viewer, url) },
            onVote = { ids -> scope.launch { Store.votePoll(msg.id, ids) } },
            onClosePoll = ClosePollAction(scope, msg),
        )
    }
}

/*
 * Renders one chat row. DayLabel draws the day separators, and MessageBubble draws the bubble with
 * its header, body, footer and action menu. MessageBody picks the body by message kind and hands
 * images, voice notes, stickers and other kinds to MessageAttachment. Every action is a lambda
 * supplied by the caller; the bubble itself only remembers whether its menu is open.
 * compiledMessageBubble takes an explicit composer and routes the call back into MessageBubble.
 */
package com.dranozo.messenger.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.InsertDriveFile
import androidx.compose.material.icons.automirrored.filled.Reply
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.filled.Shortcut
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dranozo.messenger.api.Media
import com.dranozo.messenger.api.Message

/** Centered day separator above the first message of a day. */
@Composable
internal fun DayLabel(text: String) {
    // The clip comes before the background so the fill is rounded. The padding after the
    // background keeps the text inside the colored pill.
    Box(Modifier.fillMaxWidth().padding(vertical = 8.dp), contentAlignment = Alignment.Center) {
        Text(
            text = text,
            fontSize = 12.sp,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier
                .clip(RoundedCornerShape(12.dp))
                .background(MaterialTheme.colorScheme.surfaceVariant)
                .padding(horizontal = 10.dp, vertical = 3.dp),
        )
    }
}

/**
 * One message: forwarded/reply header, the body by kind, time with edit and read marks. A tap or a
 * long press opens the action menu; the actions only set the screen's dialog states.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun MessageBubble(
    message: Message,
    mine: Boolean,
    senderRead: Boolean,
    onEdit: () -> Unit,
    onReply: () -> Unit,
    onForward: () -> Unit,
    onPin: () -> Unit,
    onInfo: () -> Unit,
    onDelete: () -> Unit,
    onOpenMedia: (Media) -> Unit,
    onImage: (String) -> Unit,
    onVote: (List<Int>) -> Unit,
    onClosePoll: () -> Unit,
) {
    // Each bubble remembers its own menu flag, so opening one menu leaves the others closed.
    var menu by remember { mutableStateOf(false) }
    val colors = MaterialTheme.colorScheme
    // Own messages use the primary container colors and others use the surface variant colors. The
    // secondary color is the text color at 60% alpha.
    val textColor = if (mine) colors.onPrimaryContainer else colors.onSurface
    val secondary = textColor.copy(alpha = 0.6f)
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 2.dp),
        horizontalArrangement = if (mine) Arrangement.End else Arrangement.Start,
    ) {
        // The Box is the dropdown's anchor, so the menu opens at this bubble.
        Box {
            // The bubble is capped at 300.dp wide. Both a tap and a long press only open the menu.
            Surface(
                color = if (mine) colors.primaryContainer else colors.surfaceVariant,
                shape = RoundedCornerShape(16.dp),
                modifier = Modifier
                    .widthIn(max = 300.dp)
                    .combinedClickable(onClick = { menu = true }, onLongClick = { menu = true }),
            ) {
                Column(Modifier.padding(horizontal = 10.dp, vertical = 6.dp)) {
                    // When a forwarded message has no known sender, "пользователя" is shown in
                    // place of a name.
                    message.forwardedFrom?.let { fwd ->
                        Text(
                            "Переслано от " + (fwd.sender?.displayName ?: "пользователя"),
                            fontSize = 12.sp,
                            color = colors.primary,
                        )
                    }
                    // A blank reply preview shows "Сообщение". The quote is cut to one line.
                    message.reply?.let { r ->
                        Text(
                            r.preview.ifBlank { "Сообщение" },
                            fontSize = 12.sp,
                            color = secondary,
                            maxLines = 1,
                            modifier = Modifier
                                .padding(bottom = 4.dp)
                                .background(colors.primary.copy(alpha = 0.08f))
                                .padding(horizontal = 6.dp, vertical = 2.dp),
                        )
                    }
                    MessageBody(message, mine, textColor, secondary, onOpenMedia, onImage, onVote, onClosePoll)
                    Row(Modifier.align(Alignment.End), verticalAlignment = Alignment.CenterVertically) {
                        // The pin icon is shown whether the message is pinned only for this user
                        // or for everyone.
                        if (message.pinnedForMe || message.pinnedForAll) {
                            Icon(Icons.Default.PushPin, "Закреплено", Modifier.size(12.dp), tint = secondary)
                            Spacer(Modifier.width(4.dp))
                        }
                        // The edited mark is hidden once a message is deleted, even if it was
                        // edited before.
                        if (message.editedAt > 0 && !message.deleted) {
                            Text("изм. ", fontSize = 11.sp, color = secondary)
                        }
                        // createdAt goes through formatTime, which reads it as Unix seconds in the
                        // device's time zone.
                        Text(formatTime(message.createdAt), fontSize = 11.sp, color = secondary)
                        // Own messages carry one tick when sent and two once the peer has read them.
                        if (mine) Text(if (senderRead) " ✓✓" else " ✓", fontSize = 11.sp, color = secondary)
                    }
                }
            }
            // Each item closes the menu before calling its action, so the action's dialog does not
            // open under a still-open menu.
            DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                MessageMenuItem("Ответить", Icons.AutoMirrored.Filled.Reply) { menu = false; onReply() }
                // Only own text can be edited; the server keeps media and polls as sent.
                if (mine && message.kind == "text" && !message.deleted) {
                    MessageMenuItem("Изменить", Icons.Default.Edit) { menu = false; onEdit() }
                }
                // Forward, pin, info and delete are offered for every message, including deleted
                // ones and other people's.
                MessageMenuItem("Переслать", Icons.Default.Shortcut) { menu = false; onForward() }
                // The label flips to unpin when either pin flag is set, and onPin handles both
                // cases.
                MessageMenuItem(
                    if (message.pinnedForMe || message.pinnedForAll) "Открепить" else "Закрепить",
                    Icons.Default.PushPin,
                ) { menu = false; onPin() }
                MessageMenuItem("О сообщении", Icons.Default.Info) { menu = false; onInfo() }
                MessageMenuItem("Удалить", Icons.Default.Delete) { menu = false; onDelete() }
            }
        }
    }
}

@Composable
private fun MessageBody(
    message: Message,
    mine: Boolean,
    textColor: androidx.compose.ui.graphics.Color,
    secondary: androidx.compose.ui.graphics.Color,
    onOpenMedia: (Media) -> Unit,
    onImage: (String) -> Unit,
    onVote: (List<Int>) -> Unit,
    onClosePoll: () -> Unit,
) {
    // A deleted message shows this placeholder whatever its kind. Nothing else of its body is
    // drawn.
    if (message.deleted) {
        Text("Сообщение удалено", color = secondary, fontStyle = FontStyle.Italic)
        return
    }
    when (message.kind) {
        "text" -> Text(message.body, color = textColor)
        // Files and polls take the actions the chat list handed in; the other kinds draw alone.
        "file" -> message.media?.let { media ->
            Row(
                Modifier.clickable { onOpenMedia(media) },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.AutoMirrored.Filled.InsertDriveFile, null, tint = textColor)
                Spacer(Modifier.width(8.dp))
                Column {
                    Text(media.name.ifBlank { "Файл" }, color = textColor, fontWeight = FontWeight.Medium)
                    // The size is rounded up to whole kilobytes: 1 byte shows 1 КБ, 1024 shows 1
                    // and 1025 shows 2. A size of 0 shows 0.
                    Text("${(media.size + 1023) / 1024} КБ", fontSize = 11.sp, color = secondary)
                }
            }
        }
        "poll" -> PollBubble(message.poll, message.body, mine, textColor, secondary, onVote, onClosePoll)
        else -> {
            // This branch covers image, voice, sticker and any unknown kind. A caption is drawn
            // under the attachment only for images.
            MessageAttachment(message, mine, textColor, secondary, onImage, onVote)
            if (message.kind == "image" && message.body.isNotBlank()) Text(message.body, color = textColor)
        }
    }
}

/**
 * MessageBubble in the compiled form its restart lambda MessageBubbleRestartLambda calls back: the
 * same arguments, the $changed/$default words and the composer to run in.
 */
@Suppress("UNCHECKED_CAST", "UNUSED_PARAMETER")
internal fun compiledMessageBubble(
    message: Message,
    mine: Boolean,
    senderRead: Boolean,
    onEdit: () -> Unit,
    onReply: () -> Unit,
    onForward: () -> Unit,
    onPin: () -> Unit,
    onInfo: () -> Unit,
    onDelete: () -> Unit,
    onOpenMedia: (Media) -> Unit,
    onImage: (String) -> Unit,
    onVote: (List<Int>) -> Unit,
    onClosePoll: () -> Unit,
    changedFlags: Int,
    changedFlags1: Int,
    defaultFlags: Int,
    composer: Composer,
    changed: Int,
) {
    // The call is wrapped in a composable lambda and invoked as a two-argument function with the
    // given composer and changed word. Only those two values reach MessageBubble; the other flag
    // words are not passed on.
    val bubble: @Composable () -> Unit = {
        MessageBubble(
            message, mine, senderRead, onEdit, onReply, onForward, onPin, onInfo, onDelete,
            onOpenMedia, onImage, onVote, onClosePoll,
        )
    }
    (bubble as (Composer, Int) -> Unit).invoke(composer, changed)
}

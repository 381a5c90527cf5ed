/*
 * Builds and posts the app's notifications: one silent ongoing notification for the service and
 * one MessagingStyle notification per chat, with reply and mark-read actions. Each chat keeps an
 * in-memory history of at most eight messages in a concurrent map. showMessage appends to that
 * history and renders the whole history into the style on every post, and clearChat drops it. Ids
 * are fixed, 1001 for the service and 2000 plus chatId for a chat, so each post replaces that
 * chat's previous notification. createChannels must run before posting, and nothing is posted on
 * Android 13+ without POST_NOTIFICATIONS.
 */
package com.dranozo.messenger.service

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.Person
import androidx.core.app.RemoteInput
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.IconCompat
import com.dranozo.messenger.MainActivity
import com.dranozo.messenger.R
import com.dranozo.messenger.call.CallNotifications
import com.dranozo.messenger.data.Incoming
import java.util.concurrent.ConcurrentHashMap

object Notifications {
    /**
     * When a ninth message arrives in a chat, the oldest entry is removed, so the style always
     * shows the latest eight.
     */
    private const val HISTORY_LIMIT = 8  // храним последние 8 сообщений на чат для MessagingStyle

    const val CHANNEL_SERVICE = "tsmsg_service"
    const val CHANNEL_MESSAGES = "tsmsg_messages_v2"
    const val SERVICE_NOTIFICATION_ID = 1001
    /**
     * For example, chatId 5 gives notification id 2005, reply request code 2005 and mark-read
     * request code 12005.
     */
    private const val MESSAGE_ID_BASE = 2000  // уведомление чата = 2000 + chatId
    const val KEY_REPLY_TEXT = "reply_text"

    // история последних сообщений на чат — нужна для MessagingStyle (показываем диалог)
    private data class HistMsg(val text: CharSequence, val timestamp: Long,
                               val senderName: String, val messageId: Int)
    /**
     * Keyed by chatId; the lists themselves aren't thread-safe, so every read and write below
     * synchronizes on the list.
     */
    private val histories = ConcurrentHashMap<Int, MutableList<HistMsg>>()

    fun createChannels(context: Context) {
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        // удаляем старый канал messages (v1); v2 создаётся ниже
        runCatching { nm.deleteNotificationChannel("tsmsg_messages") }
        /**
         * IMPORTANCE_MIN keeps the service notification quiet and collapsed, while the messages
         * channel below is high importance with vibration.
         */
        nm.createNotificationChannel(NotificationChannel(
            CHANNEL_SERVICE, "Соединение", NotificationManager.IMPORTANCE_MIN
        ).apply {
            description = "Держит связь с сервером, чтобы приходили сообщения"
            setShowBadge(false)
        })
        nm.createNotificationChannel(NotificationChannel(
            CHANNEL_MESSAGES, "Сообщения", NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Новые сообщения в чатах"
            enableVibration(true)
            setShowBadge(true)
            // Android 10+ — Bubbles support (пузырь над приложением)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                setAllowBubbles(true)
            }
        })
        // channel для звонков создаётся в CallNotifications.createChannel()
        CallNotifications.createChannel(context)
    }

    // Тихое свёрнутое фоновое уведомление сервиса.
    fun serviceNotification(context: Context, connected: Boolean): Notification =
        NotificationCompat.Builder(context, CHANNEL_SERVICE)
            .setSmallIcon(R.drawable.ic_stat_msg)
            .setContentTitle("TSMessenger")
            .setContentText(if (connected) "На связи" else "Подключение…")
            .setContentIntent(openAppIntent(context, 0))
            .setOngoing(true)
            .setSilent(true)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
            .build()

    fun showMessage(context: Context, incoming: Incoming) {
        if (!canPost(context)) return
        val now = System.currentTimeMillis()

        // 1) сохраняем сообщение в историю чата (дедуп по messageId)
        val history = histories.getOrPut(incoming.chatId) { mutableListOf() }
        // A messageId that is already present adds no entry, but the notification is still rebuilt
        // and reposted. The timestamp is the time of receipt, not the send time.
        synchronized(history) {
            if (history.none { it.messageId == incoming.messageId }) {
                history += HistMsg(
                    text = incoming.preview,
                    timestamp = now,
                    senderName = incoming.senderName.ifBlank { "Собеседник" },
                    messageId = incoming.messageId,
                )
                // держим не больше HISTORY_LIMIT последних
                while (history.size > HISTORY_LIMIT) history.removeAt(0)
            }
        }

        // 2) MessagingStyle — история чата
        val selfPerson = Person.Builder().setName("Вы").setKey("self").build()
        // The self person is named "Вы", and the conversation is marked as one-to-one.
        val messagingStyle = NotificationCompat.MessagingStyle(selfPerson)
            .setGroupConversation(false)

        synchronized(history) {
            for (m in history) {
                // The person key comes from the sender name, so two senders with the same name
                // share one key.
                val sender = Person.Builder()
                    .setName(m.senderName)
                    .setKey("u:${m.senderName}")
                    .build()
                messagingStyle.addMessage(m.text, m.timestamp, sender)
            }
        }

        // 3) RemoteInput — кнопка «Ответить» в шторке
        val replyInput = RemoteInput.Builder(KEY_REPLY_TEXT)
            .setLabel("Ответить…")
            .build()

        // FLAG_MUTABLE lets the system insert the typed RemoteInput text into the intent. A
        // per-chat request code with FLAG_UPDATE_CURRENT gives each chat its own PendingIntent, so
        // one chat's chatId extra never overwrites another's.
        val replyPi = PendingIntent.getBroadcast(
            context, MESSAGE_ID_BASE + incoming.chatId,
            Intent(context, ReplyReceiver::class.java).setAction(ReplyReceiver.ACTION_REPLY)
                .putExtra(ReplyReceiver.EXTRA_CHAT_ID, incoming.chatId),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
        )

        val replyAction = NotificationCompat.Action.Builder(
            IconCompat.createWithResource(context, R.drawable.ic_stat_msg), "Ответить", replyPi
        )
            .addRemoteInput(replyInput)
            .setAllowGeneratedReplies(true)
            .setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_REPLY)
            .setShowsUserInterface(false)
            .build()

        // 4) Mark as read
        val markReadPi = PendingIntent.getBroadcast(
            context, MESSAGE_ID_BASE + 10000 + incoming.chatId,
            Intent(context, ReplyReceiver::class.java).setAction(ReplyReceiver.ACTION_MARK_READ)
                .putExtra(ReplyReceiver.EXTRA_CHAT_ID, incoming.chatId),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // The mark-read intent is offset by 10000 to stay apart from the reply request codes. It
        // serves both this icon-less button and the delete intent set on the builder.
        val markReadAction = NotificationCompat.Action.Builder(
            0, "Прочитано", markReadPi
        )
            .setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_MARK_AS_READ)
            .setShowsUserInterface(false)
            .build()

        // 5) главный builder
        val n = NotificationCompat.Builder(context, CHANNEL_MESSAGES)
            .setSmallIcon(R.drawable.ic_stat_msg)
            .setContentTitle(incoming.senderName.ifBlank { "Новое сообщение" })
            .setContentText(incoming.preview)
            .setStyle(messagingStyle)
            // тап → открыть MainActivity на конкретном чате
            .setContentIntent(openAppIntent(context, incoming.chatId))
            // смахнули уведомление → отмечаем чат прочитанным
            .setDeleteIntent(markReadPi)
            .setAutoCancel(true)
            .setOnlyAlertOnce(false)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            // число сообщений в истории чата
            .setNumber(synchronized(history){ history.size })
            // conversation shortcut
            .setShortcutId("chat_${incoming.chatId}")
            // accent color
            .setColor(0xFF3BA9C9.toInt())
            // action buttons
            .addAction(replyAction)
            .addAction(markReadAction)
            .setShowWhen(true)
            .setWhen(now)
            .build()

        // Posting under the per-chat id replaces the chat's earlier notification, so a chat has at
        // most one visible notification.
        NotificationManagerCompat.from(context).notify(MESSAGE_ID_BASE + incoming.chatId, n)
    }

    /**
     * Dropping the history means the next message in this chat starts a fresh conversation view.
     */
    fun clearChat(context: Context, chatId: Int) {
        histories.remove(chatId)
        NotificationManagerCompat.from(context).cancel(MESSAGE_ID_BASE + chatId)
    }

    // мягко обновляем фоновый текст сервиса
    fun updateService(context: Context, connected: Boolean) {
        // Reposting under SERVICE_NOTIFICATION_ID replaces the foreground notification in place.
        if (!canPost(context)) return
        NotificationManagerCompat.from(context).notify(SERVICE_NOTIFICATION_ID, serviceNotification(context, connected))
    }

    // тап по уведомлению = открыть MainActivity; с chatId → открыть конкретный чат
    private fun openAppIntent(ctx: Context, chatId: Int): PendingIntent {
        // SINGLE_TOP with CLEAR_TOP reuses an existing MainActivity. The chat extra is added only
        // for positive ids, so the service notification's 0 opens the app without a chat.
        val i = Intent(ctx, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
            if (chatId > 0) putExtra(MainActivity.EXTRA_OPEN_CHAT, chatId)
        }
        // The chatId also serves as the request code, giving each chat a separate PendingIntent
        // whose extras FLAG_UPDATE_CURRENT refreshes.
        return PendingIntent.getActivity(ctx, chatId, i, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    /**
     * The runtime permission only exists from API 33, so older versions always return true.
     */
    private fun canPost(ctx: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED
}

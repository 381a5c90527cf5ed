/*
 * Handles the reply and mark-read actions sent from chat notifications. Each action calls goAsync,
 * does its network or store work on an IO coroutine and finishes the pending result in finally. A
 * reply sends the trimmed text with Api.send and clears the notification only on success.
 * Mark-read syncs the chat's messages, marks them read and then clears the notification whether or
 * not those steps failed.
 */
package com.dranozo.messenger.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.RemoteInput
import com.dranozo.messenger.api.Api
import com.dranozo.messenger.data.Incoming
import com.dranozo.messenger.data.Store
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class ReplyReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val chatId = intent.getIntExtra(EXTRA_CHAT_ID, 0)
        // An intent without a chat id reads as 0 and is dropped, as is any negative id.
        if (chatId <= 0) return
        val app = context.applicationContext
        when (intent.action) {
            ACTION_REPLY -> {
                val results = RemoteInput.getResultsFromIntent(intent)
                val text = results?.getCharSequence(Notifications.KEY_REPLY_TEXT)?.toString()?.trim().orEmpty()
                // Nothing is sent when the RemoteInput bundle or the text is missing, or when the
                // text is only whitespace.
                if (text.isEmpty()) return
                // goAsync keeps the broadcast alive after onReceive returns, so the coroutine can
                // finish the work; finish must run once, so it sits in finally.
                val pending = goAsync()
                CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
                    try {
                        Api.send(chatId, "text", text)
                        // Clearing only after a successful send leaves the notification in place
                        // if Api.send throws.
                        Notifications.clearChat(app, chatId)
                    } catch (_: Exception) {
                        // Posted again, the chat's notification ends the reply's progress and keeps
                        // the unsent text in view.
                        Notifications.showMessage(app, Incoming(chatId, "Вы", "Не отправлено: $text", 0))
                    } finally {
                        pending.finish()
                    }
                }
            }
            ACTION_MARK_READ -> {
                val pending = goAsync()
                CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
                    try {
                        // markRead reads the chat's loaded messages; a chat never opened has none yet.
                        Store.syncMessages(chatId)
                        Store.markRead(chatId)
                    } catch (_: Exception) {
                    } finally {
                        // Runs even when sync or markRead throws, so the action always dismisses
                        // the chat's notification.
                        Notifications.clearChat(app, chatId)
                        pending.finish()
                    }
                }
            }
        }
    }

    companion object {
        const val ACTION_REPLY = "com.dranozo.messenger.REPLY"
        const val ACTION_MARK_READ = "com.dranozo.messenger.MARK_READ"
        const val EXTRA_CHAT_ID = "chat_id"
    }
}

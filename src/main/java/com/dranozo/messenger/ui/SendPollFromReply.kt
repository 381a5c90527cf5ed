/*
 * Sends a poll, optionally as a reply, then clears the reply.
 */
package com.dranozo.messenger.ui

import androidx.compose.runtime.MutableState
import com.dranozo.messenger.api.Message
import com.dranozo.messenger.data.Store

internal suspend fun sendPollFromReply(chatId: Int, question: String, options: List<String>, multiple: Boolean, anonymous: Boolean, replyTo: MutableState<Message?>) {
    // This is null when no reply is pending, so the poll is sent unquoted.
    val replyId = replyTo.value?.id
    Store.sendPoll(chatId, question, options, multiple, anonymous, replyId)
    // This runs only if sendPoll returns, so a throw keeps the reply.
    replyTo.value = null
}

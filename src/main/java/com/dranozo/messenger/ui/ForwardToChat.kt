/*
 * Forwards message id to the given chat as a one-item target list.
 */
package com.dranozo.messenger.ui

import com.dranozo.messenger.api.Chat
import com.dranozo.messenger.data.Store

internal suspend fun forwardToChat(id: Int, chat: Chat) {
    Store.forwardMessage(id, listOf(chat.id))
}

/*
 * Scrolls the chat list to the message pins[next]; an out-of-range next throws.
 */
package com.dranozo.messenger.ui

import androidx.compose.foundation.lazy.LazyListState
import com.dranozo.messenger.api.Message

internal suspend fun chatScreenJumpToPinAt(pins: List<Message>, next: Int, chatId: Int, listState: LazyListState) {
    jumpToMessageId(chatId, listState, pins[next].id)
}

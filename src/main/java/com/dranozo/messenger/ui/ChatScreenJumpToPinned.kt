/*
 * Scrolls the chat list to the given pinned message by passing its id to jumpToMessageId.
 */
package com.dranozo.messenger.ui

import androidx.compose.foundation.lazy.LazyListState
import com.dranozo.messenger.api.Message

internal suspend fun chatScreenJumpToPinned(pinned: Message, chatId: Int, listState: LazyListState) {
    jumpToMessageId(chatId, listState, pinned.id)
}

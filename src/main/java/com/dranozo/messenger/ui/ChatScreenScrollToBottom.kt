/*
 * Waits 80 ms, then scrolls the chat list to its bottom, passing true to scrollToBottom.
 */
package com.dranozo.messenger.ui

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.delay

internal suspend fun chatScreenScrollToBottom(chatId: Int, listState: LazyListState) {
    delay(80L)
    scrollToBottom(chatId, listState, true)
}

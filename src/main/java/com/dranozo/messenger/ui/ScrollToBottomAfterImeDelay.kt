package com.dranozo.messenger.ui

import androidx.compose.foundation.lazy.LazyListState
import com.dranozo.messenger.api.Message
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * Suspend-блок: если клавиатура открыта и список не пуст, подождать и прижать список к низу.
 */
internal class ScrollToBottomAfterImeDelay(
    private val imeBottom: Int,
    private val messages: List<Message>,
    private val chatId: Int,
    private val listState: LazyListState,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Does nothing while the keyboard inset is zero or negative or the chat has no messages.
        if (imeBottom <= 0 || messages.isEmpty()) return
        // The delay is cancellable, so if this block is cancelled during the 50 ms wait, no scroll
        // happens.
        delay(50)
        scrollToBottom(chatId, listState, animate = false)
    }
}

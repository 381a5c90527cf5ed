/*
 * Suspend block that pins the chatId list to the bottom, without animation, after a short pause.
 */
package com.dranozo.messenger.ui

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * Suspend-блок: подождать кадр и прижать список к низу.
 */
internal class ScrollToBottomAfterFrame(
    private val chatId: Int,
    private val listState: LazyListState,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // 16 ms is roughly one frame at 60 Hz.
        delay(16)
        scrollToBottom(chatId, listState, animate = false)
    }
}

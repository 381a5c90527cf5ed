package com.dranozo.messenger.ui

import androidx.compose.foundation.lazy.LazyListState
import com.dranozo.messenger.api.Message

/** Scroll to the last message, if there is one. */
internal suspend fun scrollToLastMessage(
    messages: List<Message>,
    listState: LazyListState,
) {
    // The check matters because lastIndex is -1 for an empty list, which is no valid scroll
    // target.
    if (messages.isNotEmpty()) listState.animateScrollToItem(messages.lastIndex)
}

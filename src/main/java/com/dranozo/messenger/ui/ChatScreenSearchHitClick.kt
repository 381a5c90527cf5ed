/*
 * Acts as a () -> Unit click handler for one search hit: it closes search mode, empties the query
 * and scrolls the list to the hit's message.
 */
package com.dranozo.messenger.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import com.dranozo.messenger.api.Message
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ChatScreenSearchHitClick(
    private val scope: CoroutineScope,
    private val searching: MutableState<Boolean>,
    private val searchQuery: MutableState<String>,
    private val hit: Message,
    private val chatId: Int,
    private val listState: LazyListState,
) : () -> Unit {
    override fun invoke() {
        searching.value = false
        searchQuery.value = ""
        // The jump suspends, so it is launched in scope and invoke returns before the scroll
        // finishes.
        scope.launch { jumpToMessageId(chatId, listState, hit.id) }
    }
}

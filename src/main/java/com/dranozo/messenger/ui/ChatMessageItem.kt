/*
 * Builds the lambda a lazy list calls with an index to draw one message row. It takes the message
 * at that index, so the index must be within items. The row is a full-width clickable column, and
 * its click handler is built from the shared search flags, search query, chat id, list state and
 * that message. A faint divider follows each row.
 */
package com.dranozo.messenger.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dranozo.messenger.api.Message
import com.dranozo.messenger.data.Store

import kotlinx.coroutines.CoroutineScope

/** Chat message list row: text preview with day and time, clickable. */
internal fun ChatMessageItem(
    items: List<Message>,
    coroutineScope: CoroutineScope,
    searching: MutableState<Boolean>,
    searchQuery: MutableState<String>,
    chatId: Int,
    listState: LazyListState,
): @Composable LazyItemScope.(index: Int) -> Unit = { index ->
    val m = items[index]
    val modifier = Modifier
        .fillMaxWidth()
        .clickable(
            onClick = ChatScreenSearchHitClick(coroutineScope, searching, searchQuery, m, chatId, listState),
        )
        .padding(horizontal = 14.dp, vertical = 10.dp)
    Column(modifier = modifier) {
        // A body that is empty or only whitespace falls back to Store.previewOf(m). Long text is
        // cut to two lines with an ellipsis.
        Text(
            text = m.body.ifBlank { Store.previewOf(m) },
            fontSize = 14.sp,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        // Both parts come from the same createdAt value, shown as the day label, then " · ", then
        // the time.
        Text(
            text = formatDayLabel(m.createdAt) + " · " + formatTime(m.createdAt),
            fontSize = 11.sp,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
    HorizontalDivider(
        color = MaterialTheme.colorScheme.outline.copy(alpha = 0.15f),
    )
}

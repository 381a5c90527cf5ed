/*
 * Builds the lazy-list item lambda: each index renders its chat's row and then a faint divider.
 * The row is online when the peer's id is in the online set, opens the chat on click, and sets
 * deleteTarget to request deletion.
 */
package com.dranozo.messenger.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dranozo.messenger.api.Chat

internal fun chatListItemContent(
  items: List<Chat>,
  online: State<Set<Int>>,
  onOpenChat: (Chat) -> Unit,
  deleteTarget: MutableState<Chat?>,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
  val chat = items[index]
  ChatRow(
    chat,
    chat.peer?.let { it.id in online.value } == true,
    { onOpenChat(chat) },
    { deleteTarget.value = chat },
  )
  HorizontalDivider(
    modifier = Modifier.padding(start = 72.dp + 12.dp),
    color = MaterialTheme.colorScheme.outline.copy(alpha = 0.18f),
  )
}

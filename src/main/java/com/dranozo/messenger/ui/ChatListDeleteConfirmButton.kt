/*
 * Builds the confirm button for deleting a chat for all participants. A click first clears the
 * shared deleteTarget state, then deletes the chat in mode "all" in a coroutine on the given
 * scope.
 */
package com.dranozo.messenger.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.dranozo.messenger.api.Chat
import com.dranozo.messenger.data.Store
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun chatDeleteConfirmButton(
  chat: Chat,
  scope: CoroutineScope,
  deleteTarget: MutableState<Chat?>,
): @Composable () -> Unit = {
  TextButton(
    onClick = {
      deleteTarget.value = null
      scope.launch { Store.deleteChat(chat.id, "all") }
    },
    content = { Text("Xoá cho tất cả") },
  )
}

/*
 * Opens a chat with the shown user as a suspend action. It loads the existing chat when the user
 * has a chatId, otherwise it creates a direct chat. It then refreshes the chat list and navigates,
 * or it puts the error text into shared state.
 */
package com.dranozo.messenger.ui

import androidx.compose.runtime.MutableState

import com.dranozo.messenger.api.Api
import com.dranozo.messenger.api.User
import com.dranozo.messenger.data.Store

import kotlinx.coroutines.CoroutineScope

/** Открыть (или создать) диалог и перейти в чат. */
class ProfileScreenOpenChat(
    private val user: User,
    private val onOpenChat: (Int) -> Unit,
    private val error: MutableState<String>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        runCatching {
            user.chatId?.let { Api.chat(it) } ?: Api.createDm(user.id)
        }.onSuccess { chat ->
            Store.refreshChats()
            // Navigation happens only after refreshChats has been called, and it uses the id of
            // the chat returned by the server, not user.chatId.
            onOpenChat(chat.id)
        }.onFailure { error.value = it.message ?: "Не удалось открыть чат" }
    }
}

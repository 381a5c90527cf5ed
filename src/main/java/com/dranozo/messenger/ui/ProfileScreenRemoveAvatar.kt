/*
 * Clears the avatar on the server. On success, it copies the returned user into the screen's state
 * holders through applyUser and shows a status message. On failure, it shows the exception
 * message, or a fallback text when that message is null.
 */
package com.dranozo.messenger.ui

import androidx.compose.runtime.MutableState

import com.dranozo.messenger.api.Api
import com.dranozo.messenger.api.User

import kotlinx.coroutines.CoroutineScope

/** Сбросить аватар и обновить профиль. */
class ProfileScreenRemoveAvatar(
    private val isMe: Boolean,
    private val user: MutableState<User?>,
    private val displayName: MutableState<String>,
    private val avatarColor: MutableState<String>,
    private val status: MutableState<String>,
    private val error: MutableState<String>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        runCatching { Api.clearAvatar() }
            .onSuccess { updated ->
                applyUser(isMe, user, displayName, avatarColor, updated)
                // Status is set after the user state is updated. The error state is not cleared on
                // success, so an earlier error message stays.
                status.value = "Фото убрано"
            }
            .onFailure { error.value = it.message ?: "Не удалось убрать фото" }
    }
}

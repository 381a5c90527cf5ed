package com.dranozo.messenger.ui

import androidx.compose.runtime.MutableState

import com.dranozo.messenger.api.Api
import com.dranozo.messenger.api.User

import kotlinx.coroutines.CoroutineScope

/** Сбросить аватар и обновить профиль. */
class ProfileScreenRemoveAvatarAgain(
    private val isMe: Boolean,
    private val user: MutableState<User?>,
    private val displayName: MutableState<String>,
    private val avatarColor: MutableState<String>,
    private val status: MutableState<String>,
    private val error: MutableState<String>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // A thrown error skips applyUser and the status update; the failure text falls back when
        // the exception carries no message.
        runCatching { Api.clearAvatar() }
            .onSuccess { updated ->
                applyUser(isMe, user, displayName, avatarColor, updated)
                status.value = "Фото убрано"
            }
            .onFailure { error.value = it.message ?: "Не удалось убрать фото" }
    }
}

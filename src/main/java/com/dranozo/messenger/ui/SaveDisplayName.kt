/*
 * Sends the trimmed display name to Api.updateProfile, then passes the returned user to applyUser
 * or puts the failure message into error.
 */
package com.dranozo.messenger.ui

import androidx.compose.runtime.MutableState
import com.dranozo.messenger.api.Api
import com.dranozo.messenger.api.User

suspend fun saveDisplayName(
    isMe: Boolean,
    user: MutableState<User?>,
    displayName: MutableState<String>,
    avatarColor: MutableState<String>,
    status: MutableState<String>,
    error: MutableState<String>,
) {
    // Only the trimmed copy is sent, and displayName itself is not trimmed here.
    runCatching { Api.updateProfile(displayName = displayName.value.trim()) }
        .onSuccess {
            applyUser(isMe, user, displayName, avatarColor, it)
            status.value = "Профиль сохранён"
        }
        .onFailure { error.value = it.message ?: "Не удалось сохранить" }
}

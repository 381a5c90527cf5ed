/*
 * Copies the picked Uri into the cache, uploads that copy with its name, MIME type and crop, and
 * deletes it afterwards. uploading is true for the whole run, and both exits reset it.
 */
package com.dranozo.messenger.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.dranozo.messenger.api.Api
import com.dranozo.messenger.api.AvatarCrop
import com.dranozo.messenger.api.User
import com.dranozo.messenger.util.copyToCache

suspend fun uploadProfilePhoto(
    context: Context,
    uri: Uri,
    uploading: MutableState<Boolean>,
    error: MutableState<String>,
    crop: AvatarCrop,
    isMe: Boolean,
    user: MutableState<User?>,
    displayName: MutableState<String>,
    avatarColor: MutableState<String>,
    status: MutableState<String>,
) {
    uploading.value = true
    val staged = copyToCache(context, uri)
    // A null result means nothing was staged, so the only cleanup is resetting the flag before
    // returning.
    if (staged == null) {
        uploading.value = false
        error.value = "Не удалось прочитать фото"
        return
    }
    // Upload failures are caught here, so the delete and flag reset below run on both outcomes.
    runCatching { Api.uploadAvatar(staged.name, staged.file, staged.mime, crop) }
        .onSuccess {
            applyUser(isMe, user, displayName, avatarColor, it)
            status.value = "Фото обновлено"
        }
        .onFailure { error.value = it.message ?: "Не удалось загрузить" }
    // The cached copy is only needed for the upload
    staged.file.delete()
    uploading.value = false
}

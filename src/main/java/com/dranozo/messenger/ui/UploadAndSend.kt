package com.dranozo.messenger.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.dranozo.messenger.api.Api
import com.dranozo.messenger.api.Message
import com.dranozo.messenger.data.Store
import com.dranozo.messenger.util.copyToCache

/**
 * Uploads one picked document and sends it as a message of [kind]. The reply target is used up only
 * when the upload went through; the temporary copy is removed either way.
 */
internal suspend fun uploadAndSend(
    context: Context,
    uploading: MutableState<Boolean>,
    chatId: Int,
    replyTo: MutableState<Message?>,
    uri: Uri,
    kind: String,
) {
    uploading.value = true
    val copied = copyToCache(context, uri)
    if (copied == null) {
        uploading.value = false
        Store.reportError("Не удалось прочитать файл")
        return
    }
    runCatching {
        Api.uploadMedia(copied.name, copied.file, copied.mime, kind, width = copied.width, height = copied.height)
    }.onSuccess {
        Store.sendMediaMessage(chatId, kind, it.id, replyTo.value?.id)
        replyTo.value = null
    }.onFailure { Store.reportError(it.message ?: "Не удалось отправить файл") }
    copied.file.delete()
    uploading.value = false
}

/**
 * Uploads the images one by one and sends them together as one album message. An album holds at
 * most ten images, so further ones are dropped; images that fail to upload are left out.
 */
internal suspend fun uploadAndSendImages(
    uploading: MutableState<Boolean>,
    replyTo: MutableState<Message?>,
    chatId: Int,
    context: Context,
    uris: List<Uri>,
) {
    uploading.value = true
    val ids = uris.take(10).mapNotNull { uri ->
        runCatching { uploadImage(context, uri) }
            .onFailure { Store.reportError(it.message ?: "Не удалось загрузить фото") }
            .getOrNull()
    }
    if (ids.isEmpty()) {
        Store.reportError("Не удалось отправить фото")
    } else {
        Store.sendMediaMessage(chatId, "image", ids.first(), replyTo.value?.id, mediaIds = ids)
        replyTo.value = null
    }
    uploading.value = false
}

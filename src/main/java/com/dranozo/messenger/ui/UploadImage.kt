package com.dranozo.messenger.ui

import android.content.Context
import android.net.Uri
import com.dranozo.messenger.api.Api
import com.dranozo.messenger.util.copyToCache

/**
 * Копирует контент‑URI во временный файл и загружает его на сервер как изображение.
 * Возвращает id медиа или null, если файл не удалось скопировать.
 */
internal suspend fun uploadImage(context: Context, uri: Uri): Int? {
    val copied = copyToCache(context, uri) ?: return null
    // The finally block deletes the temporary copy even when the upload throws, and the exception
    // still reaches the caller.
    return try {
        Api.uploadMedia(
            copied.name, copied.file, copied.mime, "image",
            width = copied.width, height = copied.height
        ).id
    } finally {
        copied.file.delete() // временный файл больше не нужен
    }
}

package com.dranozo.messenger.ui

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import com.dranozo.messenger.api.Message

import kotlinx.coroutines.CoroutineScope

/** Chat screen: single file upload coroutine. */
internal fun FileUploadAction(
    fileUri: Uri,
    context: Context,
    uploading: MutableState<Boolean>,
    chatId: Int,
    replyTo: MutableState<Message?>,
): suspend CoroutineScope.() -> Unit = {
    uploadAndSend(context, uploading, chatId, replyTo, fileUri, "file")
}

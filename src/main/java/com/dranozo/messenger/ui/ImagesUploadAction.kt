package com.dranozo.messenger.ui

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import com.dranozo.messenger.api.Message

import kotlinx.coroutines.CoroutineScope

/** Chat screen: multi image upload coroutine. */
internal fun ImagesUploadAction(
    list: List<Uri>,
    uploading: MutableState<Boolean>,
    replyTo: MutableState<Message?>,
    chatId: Int,
    context: Context,
): suspend CoroutineScope.() -> Unit = {
    uploadAndSendImages(uploading, replyTo, chatId, context, list)
}

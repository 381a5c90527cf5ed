/*
 * Passes picked image URIs to uploadAndSendImages, reordering the arguments to match its
 * parameters.
 */
package com.dranozo.messenger.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.dranozo.messenger.api.Message

internal suspend fun sendImages(
    uris: List<Uri>,
    uploading: MutableState<Boolean>,
    replyTo: MutableState<Message?>,
    chatId: Int,
    context: Context
) {
    // Unlike sendFiles, no ten-item cap is applied at this level.
    uploadAndSendImages(uploading, replyTo, chatId, context, uris)
}

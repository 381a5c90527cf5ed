/*
 * Uploads and sends picked files one at a time, each with kind "file".
 */
package com.dranozo.messenger.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.dranozo.messenger.api.Message

internal suspend fun sendFiles(
    uris: List<Uri>,
    context: Context,
    uploading: MutableState<Boolean>,
    chatId: Int,
    replyTo: MutableState<Message?>
) {
    // Only the first ten URIs are sent, awaited in order; any beyond ten are ignored.
    for (uri in uris.take(10)) uploadAndSend(context, uploading, chatId, replyTo, uri, "file")
}

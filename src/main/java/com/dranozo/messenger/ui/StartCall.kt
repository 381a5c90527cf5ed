/*
 * Starts a voice or video call through CallManager; the two functions differ only in the call-type
 * string. Any exception goes to Store.reportError, with a default message when the exception has
 * none.
 */
package com.dranozo.messenger.ui

import android.content.Context
import com.dranozo.messenger.call.CallManager
import com.dranozo.messenger.data.Store

internal suspend fun startVoiceCall(context: Context, peerId: Int) {
    runCatching { CallManager.startCall(context, peerId, "voice") }
        .onFailure { Store.reportError(it.message ?: "Не удалось позвонить") }
}

internal suspend fun startVideoCall(context: Context, peerId: Int) {
    runCatching { CallManager.startCall(context, peerId, "video") }
        .onFailure { Store.reportError(it.message ?: "Не удалось позвонить") }
}

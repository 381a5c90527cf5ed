/*
 * Turns a flag on while the store transcribes a voice message's media by its id.
 */
package com.dranozo.messenger.ui

import androidx.compose.runtime.MutableState
import com.dranozo.messenger.api.Media
import com.dranozo.messenger.data.Store

/**
 * Must run inside a coroutine; the flag is true for as long as transcribeMedia runs.
 */
suspend fun transcribeVoice(media: Media, transcribing: MutableState<Boolean>) {
    transcribing.value = true
    Store.transcribeMedia(media.id)
    transcribing.value = false
}

/*
 * When the effect is disposed, it saves the draft text for this chat, resets Store.activeChatId to
 * 0, cancels the recorder and stops voice playback.
 */
package com.dranozo.messenger.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import com.dranozo.messenger.audio.VoicePlayer
import com.dranozo.messenger.audio.VoiceRecorder
import com.dranozo.messenger.data.Drafts
import com.dranozo.messenger.data.Store

internal class ChatScreenDisposeEffect(
	private val chatId: Int,
	private val recorder: VoiceRecorder,
	private val draftState: MutableState<String>
) : DisposableEffectResult {
	override fun dispose() {
		Drafts.set(chatId, draftState.value)
		Store.activeChatId = 0
		recorder.cancel()
		VoicePlayer.stop()
	}
}

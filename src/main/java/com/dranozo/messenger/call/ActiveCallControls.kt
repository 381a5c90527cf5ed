/*
 * Renders active-call controls: flags from the given states go to ActiveCallActions, and each tap
 * calls CallManager, hanging up in the caller's scope.
 */
package com.dranozo.messenger.call

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Mute keeps the negation of toggleMute's result, while video keeps toggleVideo's result as
 * returned; speaker is only read here, so whoever owns that State must refresh it.
 */
@Composable
private fun ActiveCallControls(
    state: CallState.Active,
    muted: MutableState<Boolean>,
    videoEnabled: MutableState<Boolean>,
    speaker: State<Boolean>,
    scope: CoroutineScope,
) = ActiveCallActions(
    muted = muted.value,
    videoOn = videoEnabled.value,
    speakerOn = speaker.value,
    showVideo = state.kind == "video",
    onMute = { muted.value = !CallManager.toggleMute() },
    onVideo = { videoEnabled.value = CallManager.toggleVideo() },
    onSpeaker = { CallManager.toggleSpeaker() },
    onEnd = { scope.launch { CallManager.endCall("hangup") } },
)

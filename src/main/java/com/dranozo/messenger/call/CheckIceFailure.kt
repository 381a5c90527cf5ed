/*
 * Waits 20 seconds, then ends the call and notifies the backend if this connection is still
 * current and its ICE state is failed or disconnected.
 */
package com.dranozo.messenger.call

import kotlinx.coroutines.delay
import org.webrtc.PeerConnection

internal suspend fun checkIceFailure(thisPc: PeerConnection) {
    delay(20_000)
    if (CallManager.peerConnection != thisPc) return
    val s = thisPc.iceConnectionState()
    if (s == PeerConnection.IceConnectionState.FAILED || s == PeerConnection.IceConnectionState.DISCONNECTED) {
        CallManager.endCallLocal("connection_lost", notifyBackend = true)
    }
}

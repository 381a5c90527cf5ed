/*
 * Receives the result of creating a local SDP answer for callId. On success it sets the answer as
 * peerConnection's local description. Only after that succeeds does it send the answer through
 * CallManager.sendSignal. A failure at either step ends the call with signaling_error.
 */
package com.dranozo.messenger.call

import android.util.Log
import kotlinx.coroutines.launch
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

internal class CreateAnswerObserver(private val callId: Int) : SdpObserver {
    override fun onSetSuccess() {}
    override fun onSetFailure(error: String?) {}
    override fun onCreateSuccess(desc: SessionDescription) {
        CallManager.peerConnection?.setLocalDescription(object : SdpObserver {
            override fun onCreateSuccess(description: SessionDescription?) {}
            override fun onCreateFailure(error: String?) {}
            override fun onSetSuccess() {
                // Prefers the description as stored by peerConnection, and falls back to the
                // created one when peerConnection is null or holds none.
                val local = CallManager.peerConnection?.localDescription ?: desc
                CallManager.sendSignal(callId, local)
            }

            override fun onSetFailure(error: String?) {
                Log.e("CallManager", "setLocal answer fail: $error")
                CallManager.scope.launch { CallManager.endCallLocal("signaling_error", true) }
            }
        }, desc)
    }

    override fun onCreateFailure(error: String?) {
        Log.e("CallManager", "createAnswer fail: $error")
        CallManager.scope.launch { CallManager.endCallLocal("signaling_error", true) }
    }
}

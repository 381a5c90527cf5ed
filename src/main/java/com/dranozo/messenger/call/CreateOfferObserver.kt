/*
 * Handles the result of creating an offer. A created offer is set as the local description, then
 * signalled and any pending remote SDP is flushed. A failure at either step ends the call with
 * signaling_error.
 */
package com.dranozo.messenger.call

import android.util.Log
import kotlinx.coroutines.launch
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

internal class CreateOfferObserver(private val callId: Int) : SdpObserver {
    override fun onCreateSuccess(desc: SessionDescription) {
        CallManager.peerConnection?.setLocalDescription(object : SdpObserver {
            override fun onSetSuccess() {
                // Prefers the description as applied by the connection, and falls back to the
                // created one if the connection or its description is null.
                val ld = CallManager.peerConnection?.localDescription ?: desc
                CallManager.sendSignal(callId = callId, sdp = ld)
                CallManager.flushPendingRemoteSdp(callId)
            }
            override fun onSetFailure(error: String?) {
                Log.e("CallManager", "setLocal offer fail: $error")
                // These callbacks are not suspend functions, so ending the call is launched in
                // CallManager.scope.
                CallManager.scope.launch { CallManager.endCallLocal("signaling_error", notifyBackend = true) }
            }
            override fun onCreateSuccess(sdp: SessionDescription?) {}
            override fun onCreateFailure(error: String?) {}
        }, desc)
    }
    override fun onCreateFailure(error: String?) {
        Log.e("CallManager", "createOffer fail: $error")
        CallManager.scope.launch { CallManager.endCallLocal("signaling_error", notifyBackend = true) }
    }
    override fun onSetSuccess() {}
    override fun onSetFailure(error: String?) {}
}

/*
 * Handles the result of applying a remote SDP to CallManager's shared peerConnection. On success
 * it marks the remote SDP as applied and creates an answer when the remote side sent an offer. It
 * then flushes the ICE candidates queued in CallManager.pendingCandidates. On failure it retries
 * once with the text from CallManager.sanitizeSdp. It ends the call with signaling_error if
 * sanitizing changes nothing or the retry also fails.
 */
package com.dranozo.messenger.call

import android.util.Log
import kotlinx.coroutines.launch
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/**
 * پس از اعمال SDP ریموت، ICEهای صف‌شده به peerConnection داده می‌شوند.
 */
class ApplyRemoteSdpObserver(
    /** نوع SDP ریموت (offer/answer) — برای setRemote و تصمیم answer کاللر/کالی */
    private val type: SessionDescription.Type,
    private val callId: Int,
    /** متن SDP ورودی برای لاگ و پاک‌سازی در صورت شکست */
    private val sdpText: String,
) : SdpObserver {
    override fun onCreateSuccess(description: SessionDescription?) {}
    override fun onCreateFailure(error: String?) {}
    override fun onSetSuccess() {
        CallManager.remoteSdpApplied = true
        if (type == SessionDescription.Type.OFFER) {
            CallManager.createAnswer(callId)
        }
        // Queued candidates can only be added once a remote description exists, and clearing the
        // queue afterwards stops any candidate from being added twice.
        for (c in CallManager.pendingCandidates) {
            CallManager.peerConnection?.addIceCandidate(c)
        }
        CallManager.pendingCandidates.clear()
    }

    override fun onSetFailure(error: String?) {
        Log.e("CallManager", "setRemote fail: $error; sdpLen=${sdpText.length}")
        val sanitized = CallManager.sanitizeSdp(sdpText)
        // It retries only when sanitizing changed the text, because an identical SDP would fail
        // the same way, so the call ends at once.
        if (sanitized != sdpText) {
            CallManager.peerConnection?.setRemoteDescription(object : SdpObserver {
                override fun onCreateSuccess(description: SessionDescription?) {}
                override fun onCreateFailure(createError: String?) {}
                override fun onSetSuccess() {
                    CallManager.remoteSdpApplied = true
                    if (type == SessionDescription.Type.OFFER) {
                        CallManager.createAnswer(callId)
                    }
                    for (c in CallManager.pendingCandidates) {
                        CallManager.peerConnection?.addIceCandidate(c)
                    }
                    CallManager.pendingCandidates.clear()
                }
                override fun onSetFailure(retryError: String?) {
                    Log.e("CallManager", "setRemote retry fail: $retryError")
                    CallManager.scope.launch { CallManager.endCallLocal("signaling_error", true) }
                }
            }, SessionDescription(type, sanitized))
        } else {
            CallManager.scope.launch { CallManager.endCallLocal("signaling_error", true) }
        }
    }
}

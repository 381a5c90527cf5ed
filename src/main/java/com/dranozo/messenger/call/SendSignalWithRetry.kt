/*
 * Turns an SDP and/or ICE candidate into JSON and posts it through Api.sendCallSignal. It makes up
 * to 3 attempts, 300 ms apart. If every attempt throws, a lost SDP ends the call with
 * signaling_error, while a lost candidate is dropped.
 */
package com.dranozo.messenger.call

import android.util.Log
import com.dranozo.messenger.api.Api
import kotlinx.coroutines.delay
import org.json.JSONObject
import org.webrtc.IceCandidate
import org.webrtc.SessionDescription

internal suspend fun sendSignalWithRetry(
    callId: Int,
    sdp: SessionDescription?,
    candidate: IceCandidate?
) {
    repeat(3) { attempt ->
        try {
            val sdpJson = sdp?.let { JSONObject().put("type", it.type.canonicalForm()).put("sdp", it.description) }
            val candJson = candidate?.let {
                // A null sdpMid is sent as an empty string.
                JSONObject()
                    .put("sdpMid", it.sdpMid ?: "")
                    .put("sdpMLineIndex", it.sdpMLineIndex)
                    .put("candidate", it.sdp)
            }
            Api.sendCallSignal(callId, sdpJson, candJson)
            return
        } catch (_: Throwable) {
            // Attempt 2 is the last, so no delay follows it.
            if (attempt < 2) delay(300)
        }
    }
    if (sdp != null) {
        Log.e("CallManager", "failed to send SDP after retries")
        CallManager.endCallLocal("signaling_error", notifyBackend = true)
    }
}

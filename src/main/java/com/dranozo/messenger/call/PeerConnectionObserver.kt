/*
 * Reacts to WebRTC events for one call's peer connection. Local ICE candidates are signalled to
 * the other side. ICE state changes drive CallManager's connected or reconnecting state and its
 * failure timer. Incoming remote audio and video tracks are published to CallManager. The
 * connection is read through a shared reference that may still be empty. State events are ignored
 * until the reference is set, and whenever CallManager holds a different connection.
 */
package com.dranozo.messenger.call

import kotlin.jvm.internal.Ref
import org.webrtc.AudioTrack
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.RtpReceiver
import org.webrtc.VideoTrack

internal class PeerConnectionObserver(
    private val callId: Int,
    private val createdPc: Ref.ObjectRef<PeerConnection?>,
    private val isCaller: Boolean
) : PeerConnection.Observer {
    override fun onIceCandidate(candidate: IceCandidate) { CallManager.sendSignal(callId, candidate = candidate) }
    override fun onIceConnectionChange(state: PeerConnection.IceConnectionState?) {
        val pc = createdPc.element ?: return
        if (CallManager.peerConnection != pc) return
        when (state) {
            PeerConnection.IceConnectionState.CONNECTED, PeerConnection.IceConnectionState.COMPLETED -> {
                // Cancel pending failure timer & consider call stable.
                CallManager.iceFailJob?.cancel()
                CallManager.markConnected()
            }
            PeerConnection.IceConnectionState.DISCONNECTED -> {
                CallManager.markReconnecting()
                CallManager.scheduleIceFail(pc)
            }
            // Unlike DISCONNECTED, FAILED also tries an ICE restart, passing isCaller along,
            // before the failure timer is armed.
            PeerConnection.IceConnectionState.FAILED -> {
                CallManager.markReconnecting()
                CallManager.tryRestartIce(callId, isCaller)
                CallManager.scheduleIceFail(pc)
            }
            else -> {}
        }
    }

    override fun onAddTrack(receiver: RtpReceiver?, streams: Array<out MediaStream>?) {
        // An event with no receiver or track is ignored, and kinds other than audio and video have
        // no effect.
        val track = receiver?.track() ?: return
        when (track.kind()) {
            "audio" -> {
                val audio = track as AudioTrack
                // Ensure remote audio is enabled and expose it.
                audio.setEnabled(true)
                CallManager._remoteAudioTrack.value = audio
            }
            "video" -> {
                // Sets the backing flow directly, replacing any earlier remote track.
                CallManager._remoteVideoTrack.value = track as VideoTrack
            }
        }
    }

    /**
     * The remaining callbacks are empty because the interface requires them.
     */
    override fun onAddStream(stream: MediaStream?) {}
    override fun onRemoveStream(stream: MediaStream?) {}
    override fun onDataChannel(dc: DataChannel?) {}
    override fun onSignalingChange(state: PeerConnection.SignalingState?) {}
    override fun onRenegotiationNeeded() {}
    override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>?) {}
    override fun onIceConnectionReceivingChange(receiving: Boolean) {}
    override fun onIceGatheringChange(state: PeerConnection.IceGatheringState?) {}
}

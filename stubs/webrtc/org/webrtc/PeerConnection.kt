// Stand-in for the WebRTC engine (org.webrtc), whose native library can't run here.
// A peer connection that runs the offer/answer state machine and a loopback ICE link: ICE connects
// once both descriptions are set and a remote candidate is known (an "a=candidate:" line in the
// remote SDP or addIceCandidate); with none, checks fail after 10 s. No media flows. Observer and
// SdpObserver callbacks come asynchronously, on the main looper.
package org.webrtc

import android.os.Handler
import android.os.Looper
import android.os.SystemClock

/**
 * Tracks signaling and ICE states for the app's call code. Its descriptions carry only an "m="
 * line per added track, without the ICE credentials, fingerprints or codec parameters the engine
 * writes, and the constraints given to createOffer and createAnswer are ignored.
 */
class PeerConnection internal constructor(private val observer: Observer) {
    enum class IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    enum class SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER, CLOSED }

    enum class IceGatheringState { NEW, GATHERING, COMPLETE }

    enum class SdpSemantics { PLAN_B, UNIFIED_PLAN }

    class IceServer private constructor(val urls: List<String>, val username: String, val password: String) {
        class Builder internal constructor(private val urls: List<String>) {
            private var username = ""
            private var password = ""

            fun setUsername(username: String): Builder = apply { this.username = username }
            fun setPassword(password: String): Builder = apply { this.password = password }
            fun createIceServer(): IceServer = IceServer(urls, username, password)
        }

        companion object {
            @JvmStatic
            fun builder(urls: List<String>): Builder = Builder(urls)
        }
    }

    class RTCConfiguration(@JvmField val iceServers: List<IceServer>) {
        @JvmField var sdpSemantics: SdpSemantics = SdpSemantics.PLAN_B
    }

    interface Observer {
        fun onSignalingChange(p0: SignalingState?)
        fun onIceConnectionChange(state: IceConnectionState?)
        fun onIceConnectionReceivingChange(p0: Boolean)
        fun onIceGatheringChange(p0: IceGatheringState?)
        fun onIceCandidate(candidate: IceCandidate)
        fun onIceCandidatesRemoved(p0: Array<out IceCandidate>?)
        fun onAddStream(stream: MediaStream?)
        fun onRemoveStream(stream: MediaStream?)
        fun onDataChannel(dc: DataChannel?)
        fun onRenegotiationNeeded()
        fun onAddTrack(receiver: RtpReceiver?, streams: Array<out MediaStream>?)
    }

    private val main = Handler(Looper.getMainLooper())
    private val localTracks = mutableListOf<MediaStreamTrack>()
    private val remoteKinds = mutableSetOf<String>()
    private var signaling = SignalingState.STABLE
    private var ice = IceConnectionState.NEW
    private var remoteCandidates = 0
    private var failCheck: Runnable? = null
    private var closed = false
    private var version = 1

    var localDescription: SessionDescription? = null
        private set
    var remoteDescription: SessionDescription? = null
        private set

    /**
     * Returns nothing and ignores streamIds, while the engine's addTrack returns an RtpSender.
     */
    fun addTrack(track: MediaStreamTrack, streamIds: List<String>) {
        localTracks += track
    }

    fun iceConnectionState(): IceConnectionState = ice

    fun createOffer(observer: SdpObserver, constraints: MediaConstraints) = post {
        observer.onCreateSuccess(SessionDescription(SessionDescription.Type.OFFER, localSdp()))
    }

    fun createAnswer(observer: SdpObserver, constraints: MediaConstraints) = post {
        if (signaling != SignalingState.HAVE_REMOTE_OFFER) {
            observer.onCreateFailure("createAnswer called in wrong state: $signaling")
        } else {
            observer.onCreateSuccess(SessionDescription(SessionDescription.Type.ANSWER, localSdp()))
        }
    }

    fun setLocalDescription(observer: SdpObserver, sdp: SessionDescription) = post {
        val next = when (sdp.type) {
            SessionDescription.Type.OFFER -> SignalingState.HAVE_LOCAL_OFFER.takeIf {
                signaling == SignalingState.STABLE || signaling == SignalingState.HAVE_LOCAL_OFFER
            }
            SessionDescription.Type.ANSWER -> SignalingState.STABLE.takeIf { signaling == SignalingState.HAVE_REMOTE_OFFER }
            else -> null
        }
        if (next == null) {
            observer.onSetFailure("Called in wrong state: $signaling")
            return@post
        }
        changeSignaling(next)
        localDescription = sdp
        observer.onSetSuccess()
        // Gathering starts once a local description is set; the loopback link has one host candidate.
        this.observer.onIceGatheringChange(IceGatheringState.GATHERING)
        this.observer.onIceCandidate(IceCandidate("0", 0, "candidate:1 1 udp 2122260223 127.0.0.1 9 typ host"))
        this.observer.onIceGatheringChange(IceGatheringState.COMPLETE)
        checkConnectivity()
    }

    fun setRemoteDescription(observer: SdpObserver, sdp: SessionDescription) = post {
        // A PRANSWER or ROLLBACK description fails here, as it does in setLocalDescription,
        // whereas the engine handles both.
        val next = when (sdp.type) {
            SessionDescription.Type.OFFER -> SignalingState.HAVE_REMOTE_OFFER.takeIf {
                signaling == SignalingState.STABLE || signaling == SignalingState.HAVE_REMOTE_OFFER
            }
            SessionDescription.Type.ANSWER -> SignalingState.STABLE.takeIf { signaling == SignalingState.HAVE_LOCAL_OFFER }
            else -> null
        }
        val lines = parse(sdp.description)
        when {
            next == null -> observer.onSetFailure("Called in wrong state: $signaling")
            lines == null -> observer.onSetFailure("Failed to parse SessionDescription.")
            else -> {
                changeSignaling(next)
                remoteDescription = sdp
                remoteCandidates += lines.count { it.startsWith("a=candidate:") }
                observer.onSetSuccess()
                for (kind in lines.filter { it.startsWith("m=") }.map { it.substring(2).substringBefore(' ') }) {
                    if (!remoteKinds.add(kind)) continue
                    val track = when (kind) {
                        "audio" -> AudioTrack("remote-audio")
                        "video" -> VideoTrack("remote-video")
                        else -> continue
                    }
                    this.observer.onAddTrack(RtpReceiver(track), arrayOf(MediaStream()))
                }
                checkConnectivity()
            }
        }
    }

    /** Like the engine, a candidate is refused until a remote description is set. */
    fun addIceCandidate(candidate: IceCandidate): Boolean {
        if (closed || remoteDescription == null) return false
        remoteCandidates++
        post { checkConnectivity() }
        return true
    }

    /** The loopback link: round trip 20 ms, no loss; no microphone, so the remote level is 0. */
    fun getStats(callback: RTCStatsCollectorCallback) = post {
        // Nothing here is measured, unlike the engine, and before ICE is CONNECTED the report is
        // empty.
        val now = SystemClock.elapsedRealtime() * 1000.0
        val stats = mutableMapOf<String, RTCStats>()
        if (ice == IceConnectionState.CONNECTED) {
            stats["CP1"] = RTCStats(now, "candidate-pair", "CP1", mapOf("state" to "succeeded", "currentRoundTripTime" to 0.02))
            if ("audio" in remoteKinds) {
                stats["IA1"] = RTCStats(
                    now,
                    "inbound-rtp",
                    "IA1",
                    mapOf("kind" to "audio", "packetsReceived" to 50L, "packetsLost" to 0, "audioLevel" to 0.0),
                )
            }
        }
        callback.onStatsDelivered(RTCStatsReport(now, stats))
    }

    fun dispose() {
        closed = true
        ice = IceConnectionState.CLOSED
        signaling = SignalingState.CLOSED
        failCheck?.let { main.removeCallbacks(it) }
    }

    private fun post(block: () -> Unit) {
        main.post { if (!closed) block() }
    }

    private fun changeSignaling(next: SignalingState) {
        if (next == signaling) return
        signaling = next
        observer.onSignalingChange(next)
    }

    private fun changeIce(next: IceConnectionState) {
        ice = next
        observer.onIceConnectionChange(next)
    }

    private fun checkConnectivity() {
        if (closed || localDescription == null || remoteDescription == null) return
        if (ice == IceConnectionState.CONNECTED) return
        if (remoteCandidates > 0) {
            failCheck?.let { main.removeCallbacks(it) }
            if (ice != IceConnectionState.CHECKING) changeIce(IceConnectionState.CHECKING)
            // ICE jumps to CONNECTED without any check round and never reaches COMPLETED or
            // DISCONNECTED.
            changeIce(IceConnectionState.CONNECTED)
        } else if (ice == IceConnectionState.NEW) {
            changeIce(IceConnectionState.CHECKING)
            val check = Runnable { if (!closed && ice == IceConnectionState.CHECKING) changeIce(IceConnectionState.FAILED) }
            failCheck = check
            main.postDelayed(check, 10_000)
        }
    }

    private fun localSdp(): String = buildString {
        append("v=0\r\no=- 4611731400430051336 ${version++} IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n")
        localTracks.forEachIndexed { i, track ->
            append("m=${track.kind()} 9 UDP/TLS/RTP/SAVPF ${if (track.kind() == "audio") 111 else 96}\r\n")
            append("c=IN IP4 0.0.0.0\r\na=mid:$i\r\na=sendrecv\r\n")
        }
    }

    /** Lines "x=value" after "v=0", CRLF or LF; null when that does not hold. */
    private fun parse(sdp: String): List<String>? {
        val lines = sdp.split("\n").map { it.removeSuffix("\r") }.dropLastWhile { it.isEmpty() }
        if (lines.firstOrNull() != "v=0") return null
        // Only the "x=value" form of each line is checked, where the engine would reject malformed
        // content.
        return lines.takeIf { all -> all.all { SDP_LINE.matches(it) } }
    }

    private companion object {
        val SDP_LINE = Regex("[a-z]=.*")
    }
}

// Stand-in for the WebRTC engine (org.webrtc), whose native library can't run here: descriptions,
// candidates, constraints, tracks and sources, with only the members the app calls.
package org.webrtc

class SessionDescription(@JvmField val type: Type, @JvmField val description: String) {
    enum class Type {
        OFFER,
        PRANSWER,
        ANSWER,
        ROLLBACK,
        ;

        fun canonicalForm(): String = name.lowercase()

        companion object {
            @JvmStatic
            fun fromCanonicalForm(canonical: String): Type = valueOf(canonical.uppercase())
        }
    }
}

class IceCandidate(@JvmField val sdpMid: String, @JvmField val sdpMLineIndex: Int, @JvmField val sdp: String)

class MediaConstraints {
    class KeyValuePair(val key: String, val value: String)

    @JvmField val mandatory: MutableList<KeyValuePair> = mutableListOf()
}

/** Receives video frames; the stand-in engine produces none. */
interface VideoSink

open class MediaStreamTrack internal constructor(private val id: String, private val kind: String) {
    private var enabled = true
    internal var disposed = false

    fun id(): String = id
    fun kind(): String = kind
    fun enabled(): Boolean = enabled
    fun setEnabled(enable: Boolean): Boolean {
        enabled = enable
        return true
    }
    fun dispose() {
        disposed = true
    }
}

class AudioTrack internal constructor(id: String) : MediaStreamTrack(id, "audio")

class VideoTrack internal constructor(id: String) : MediaStreamTrack(id, "video") {
    val sinks = mutableSetOf<VideoSink>()

    fun addSink(sink: VideoSink) {
        sinks += sink
    }
    fun removeSink(sink: VideoSink) {
        sinks -= sink
    }
}

open class MediaSource internal constructor() {
    fun dispose() {}
}

class AudioSource internal constructor() : MediaSource()

class VideoSource internal constructor() : MediaSource() {
    /** Where a capturer delivers frames; here it only records whether capture is running. */
    val capturerObserver: CapturerObserver = object : CapturerObserver {
        override fun onCapturerStarted(success: Boolean) {}
        override fun onCapturerStopped() {}
    }
}

class MediaStream internal constructor()

class DataChannel internal constructor()

class RtpReceiver internal constructor(private val track: MediaStreamTrack?) {
    fun track(): MediaStreamTrack? = track
}

package com.dranozo.messenger.call

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.Ringtone
import android.media.RingtoneManager
import android.util.Log
import com.dranozo.messenger.api.Api
import com.dranozo.messenger.data.Store
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RTCStatsReport
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoSource
import org.webrtc.VideoTrack

/**
 * One 1:1 call at a time: its state, the signalling with the server (REST out, realtime events in)
 * and the WebRTC peer connection with its media. The caller sends its offer only after the callee
 * has answered; the callee answers that offer.
 */
object CallManager {
    // Main, so state, the pending queues and the peer connection are touched from one thread.
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    internal val _state = MutableStateFlow<CallState>(CallState.Idle)
    val state: StateFlow<CallState> = _state.asStateFlow()

    // A minimised call keeps running; only the full-screen overlay is hidden.
    private val _minimized = MutableStateFlow(false)
    val minimized: StateFlow<Boolean> = _minimized.asStateFlow()

    internal val _remoteAudioTrack = MutableStateFlow<AudioTrack?>(null)
    val remoteAudioTrack: StateFlow<AudioTrack?> = _remoteAudioTrack.asStateFlow()
    internal val _remoteVideoTrack = MutableStateFlow<VideoTrack?>(null)
    val remoteVideoTrack: StateFlow<VideoTrack?> = _remoteVideoTrack.asStateFlow()
    private val _localVideoTrack = MutableStateFlow<VideoTrack?>(null)
    val localVideoTrack: StateFlow<VideoTrack?> = _localVideoTrack.asStateFlow()

    private val _speakerOn = MutableStateFlow(false)
    val speakerOn: StateFlow<Boolean> = _speakerOn.asStateFlow()
    /** "good", "medium" or "poor", from the round trip and loss of the selected candidate pair. */
    private val _connectionQuality = MutableStateFlow("good")
    val connectionQuality: StateFlow<String> = _connectionQuality.asStateFlow()
    private val _signalBars = MutableStateFlow(4)
    val signalBars: StateFlow<Int> = _signalBars.asStateFlow()
    /** The peer's voice level, 0..1. */
    private val _remoteAudioLevel = MutableStateFlow(0f)
    val remoteAudioLevel: StateFlow<Float> = _remoteAudioLevel.asStateFlow()

    private var appContext: Context? = null
    private var factory: PeerConnectionFactory? = null
    private var eglBase: EglBase? = null
    /** Shared by the capturer and the renderers, so frames can pass between them. */
    val eglBaseContext: EglBase.Context
        get() = (eglBase ?: EglBase.create().also { eglBase = it }).eglBaseContext

    internal var peerConnection: PeerConnection? = null
    internal var remoteSdpApplied = false
    /** Remote candidates that came before the remote description; ApplyRemoteSdpObserver adds them. */
    internal val pendingCandidates = mutableListOf<IceCandidate>()
    /** A remote description that came before the connection (or, for an answer, our offer) was ready. */
    private var pendingRemoteSdp: SessionDescription? = null
    // Ids of calls already over, so a re-delivered intent (activity recreated) does not bring one back.
    private val finishedCallIds = mutableSetOf<Int>()

    private var audioSource: AudioSource? = null
    internal var localAudioTrack: AudioTrack? = null
    private var videoSource: VideoSource? = null
    private var capturer: CameraVideoCapturer? = null
    private var textureHelper: SurfaceTextureHelper? = null
    private var micOn = true

    private var ringJob: Job? = null
    private var answerJob: Job? = null
    private var iceConnectJob: Job? = null
    internal var iceFailJob: Job? = null
    private var statsJob: Job? = null

    private var ringPlayer: MediaPlayer? = null
    private var systemRingtone: Ringtone? = null

    fun ensureContext(context: Context) {
        if (appContext == null) appContext = context.applicationContext
    }

    // ─── Starting, answering, ending ─────────────────────────────────────────

    /** Calls a user (peerId is a user id); kind is "voice" or "video". Throws when the server refuses. */
    suspend fun startCall(context: Context, peerId: Int, kind: String) = detached<Unit> {
        ensureContext(context)
        if (isLive(_state.value)) throw IllegalStateException("Звонок уже идёт")
        val info = Api.startCall(peerId, kind)
        prepareNewCall(kind)
        when {
            // The server already knows the callee is in another call.
            info.status == "busy" -> {
                finishedCallIds += info.callId
                _state.value = CallState.Ended("busy")
            }
            !info.calleeOnline -> {
                _state.value = CallState.Outgoing(info.callId, peerId, kind)
                endCallLocal("unavailable", notifyBackend = true)
            }
            else -> {
                _state.value = CallState.Outgoing(info.callId, peerId, kind)
                CallService.start(context)
                ringJob = scope.launch { awaitRingTimeout("timeout") }
            }
        }
    }

    suspend fun accept(context: Context) {
        val s = _state.value as? CallState.Incoming ?: return
        answerCall(context, s.callId)
    }

    suspend fun answerCall(context: Context, callId: Int) = detached<Unit> {
        ensureContext(context)
        val s = _state.value as? CallState.Incoming ?: return@detached
        if (s.callId != callId) return@detached
        ringJob?.cancel()
        stopRingtone()
        CallNotifications.cancelIncoming(context)
        _state.value = CallState.Active(callId, s.callerId, s.kind, isCaller = false)
        runCatching { Api.answerCall(callId) }
            .onSuccess {
                if (setupPeerConnection(callId, isCaller = false, kind = s.kind) == null) return@detached
                // The offer may already be waiting if it came while the connection was being set up.
                flushPendingRemoteSdp(callId)
                iceConnectJob = scope.launch { awaitIceConnect() }
            }
            .onFailure {
                Log.w("CallManager", "answer failed: ${it.message}")
                endCallLocal("signaling_error", notifyBackend = false)
            }
    }

    suspend fun reject(reason: String) = endCall(reason)

    /** The button on the call screen: cancels a ringing call of ours, rejects one to us, ends a talk. */
    suspend fun hangUp() = when (_state.value) {
        is CallState.Outgoing -> endCall("cancelled")
        is CallState.Incoming -> endCall("rejected")
        is CallState.Active -> endCall("hangup")
        else -> Unit
    }

    suspend fun endCall(reason: String = "hangup") = detached<Unit> { endCallLocal(reason, notifyBackend = true) }

    /**
     * Tears the call down here and shows the reason; with notifyBackend the server is told, which
     * tells the peer. The server call runs on its own job, so it still goes out when the caller is a
     * timer this function cancels.
     */
    fun endCallLocal(reason: String, notifyBackend: Boolean) {
        val s = _state.value
        val callId = callIdOf(s) ?: return
        finishedCallIds += callId
        ringJob?.cancel()
        answerJob?.cancel()
        iceConnectJob?.cancel()
        iceFailJob?.cancel()
        statsJob?.cancel()
        stopRingtone()
        appContext?.let { CallNotifications.cancelIncoming(it) }
        releaseMedia()
        exitCallAudioMode()
        pendingCandidates.clear()
        pendingRemoteSdp = null
        remoteSdpApplied = false
        // The end reason is shown on the overlay even if the call was minimised.
        _minimized.value = false
        _state.value = CallState.Ended(reason)
        if (notifyBackend) scope.launch { runCatching { Api.endCall(callId, reason) } }
    }

    /** Called by the call screen once the end reason has been shown. */
    fun reset() {
        if (_state.value is CallState.Ended) _state.value = CallState.Idle
    }

    fun minimize() {
        if (isLive(_state.value)) _minimized.value = true
    }

    /**
     * Puts the call a notification or an activity intent describes in place when nothing else is
     * going on; for the current call it only brings the overlay back.
     */
    fun ensureIncomingFromExtras(callId: Int, callerId: Int, callerName: String, callKind: String) {
        val s = _state.value
        if (callId > 0 && callIdOf(s) == callId) {
            _minimized.value = false
            return
        }
        if (callId <= 0 || callId in finishedCallIds || isLive(s)) return
        prepareNewCall(callKind)
        _state.value = CallState.Incoming(callId, callerId, callerName, callKind)
        ringJob = scope.launch { awaitRingTimeout("missed") }
    }

    // ─── Realtime events (forwarded by Store.handle) ─────────────────────────

    suspend fun handleEvent(evt: JSONObject, context: Context) = withContext<Unit>(Dispatchers.Main.immediate) {
        ensureContext(context)
        val callId = evt.optInt("call_id")
        val current = callIdOf(_state.value)
        when (evt.optString("type")) {
            "call_incoming" -> {
                if (callId <= 0 || callId == current) return@withContext
                // Already in a call: the new caller hears "busy".
                if (isLive(_state.value)) {
                    endBusyCall(callId)
                    return@withContext
                }
                val callerId = evt.optInt("caller_id")
                val callerName = evt.optString("caller_name").ifBlank {
                    Store.chats.value.firstOrNull { it.peer?.id == callerId }?.peer?.displayName.orEmpty()
                }
                val kind = evt.optString("kind").ifBlank { "voice" }
                prepareNewCall(kind)
                _state.value = CallState.Incoming(callId, callerId, callerName, kind)
                startRingtone(context)
                CallNotifications.showIncoming(context, callId, callerId, callerName, kind)
                CallService.start(context)
                ringJob = scope.launch { awaitRingTimeout("missed") }
            }
            "call_answered" -> {
                val s = _state.value as? CallState.Outgoing ?: return@withContext
                if (s.callId != callId) return@withContext
                ringJob?.cancel()
                _state.value = CallState.Active(callId, s.peerId, s.kind, isCaller = true)
                val pc = setupPeerConnection(callId, isCaller = true, kind = s.kind) ?: return@withContext
                pc.createOffer(CreateOfferObserver(callId), MediaConstraints())
                answerJob = scope.launch { awaitRemoteAnswer() }
                iceConnectJob = scope.launch { awaitIceConnect() }
            }
            "call_signal" -> {
                if (callId != current) return@withContext
                evt.optJSONObject("sdp")?.let { o ->
                    val sdp = SessionDescription(
                        SessionDescription.Type.fromCanonicalForm(o.optString("type")),
                        o.optString("sdp"),
                    )
                    val pc = peerConnection
                    // An answer can only be applied on top of our own offer.
                    if (pc == null || (sdp.type == SessionDescription.Type.ANSWER && pc.localDescription == null)) {
                        pendingRemoteSdp = sdp
                    } else {
                        applyRemoteSdp(callId, sdp)
                    }
                }
                evt.optJSONObject("candidate")?.let { o ->
                    val c = IceCandidate(o.optString("sdpMid"), o.optInt("sdpMLineIndex"), o.optString("candidate"))
                    val pc = peerConnection
                    if (pc != null && remoteSdpApplied) pc.addIceCandidate(c) else pendingCandidates += c
                }
            }
            "call_ended" -> if (callId == current) {
                endCallLocal(evt.optString("reason").ifBlank { "hangup" }, notifyBackend = false)
            }
            // Answered on another device of ours.
            "call_taken" -> if (callId == current && _state.value is CallState.Incoming) {
                endCallLocal("taken", notifyBackend = false)
            }
        }
    }

    // ─── Signalling ──────────────────────────────────────────────────────────

    internal fun sendSignal(callId: Int, sdp: SessionDescription? = null, candidate: IceCandidate? = null) {
        scope.launch { sendSignalWithRetry(callId, sdp, candidate) }
    }

    internal fun createAnswer(callId: Int) {
        peerConnection?.createAnswer(CreateAnswerObserver(callId), MediaConstraints())
    }

    internal fun flushPendingRemoteSdp(callId: Int) {
        val sdp = pendingRemoteSdp ?: return
        if (callId != callIdOf(_state.value) || peerConnection == null) return
        pendingRemoteSdp = null
        applyRemoteSdp(callId, sdp)
    }

    private fun applyRemoteSdp(callId: Int, sdp: SessionDescription) {
        peerConnection?.setRemoteDescription(ApplyRemoteSdpObserver(sdp.type, callId, sdp.description), sdp)
    }

    /** Normalises line endings to CRLF, trims each line and drops blank ones; the SDP parser rejects both. */
    fun sanitizeSdp(sdp: String): String =
        sdp.split("\n").map { it.trim() }.filter { it.isNotEmpty() }.joinToString("\r\n", postfix = "\r\n")

    // ─── Connection state ────────────────────────────────────────────────────

    internal fun markConnected() {
        val s = _state.value as? CallState.Active ?: return
        iceConnectJob?.cancel()
        // The talk time counts from the first connection, not from the answer.
        _state.value = s.copy(
            connecting = false,
            reconnecting = false,
            startedAtMs = if (s.connecting) System.currentTimeMillis() else s.startedAtMs,
        )
    }

    internal fun markReconnecting() {
        val s = _state.value as? CallState.Active ?: return
        if (!s.reconnecting) _state.value = s.copy(reconnecting = true)
    }

    internal fun scheduleIceFail(pc: PeerConnection) {
        iceFailJob?.cancel()
        iceFailJob = scope.launch { checkIceFailure(pc) }
    }

    /** The caller offers again with fresh ICE credentials; the callee waits for that offer. */
    internal fun tryRestartIce(callId: Int, isCaller: Boolean) {
        if (!isCaller) return
        val constraints = MediaConstraints().apply { mandatory += MediaConstraints.KeyValuePair("IceRestart", "true") }
        peerConnection?.createOffer(CreateOfferObserver(callId), constraints)
    }

    // ─── Media ───────────────────────────────────────────────────────────────

    private suspend fun setupPeerConnection(callId: Int, isCaller: Boolean, kind: String): PeerConnection? {
        val ctx = appContext ?: return null
        // Without TURN/STUN servers only direct paths are tried, so a failed fetch is not fatal.
        val servers = iceServers(runCatching { Api.callIceServers() }.getOrDefault(JSONArray()))
        // The call may have ended while the servers were fetched.
        if (callIdOf(_state.value) != callId || _state.value !is CallState.Active) return null
        val f = factory(ctx)
        val config = PeerConnection.RTCConfiguration(servers).apply {
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
        }
        val created = Ref.ObjectRef<PeerConnection?>()
        val pc = f.createPeerConnection(config, PeerConnectionObserver(callId, created, isCaller))
        if (pc == null) {
            endCallLocal("signaling_error", notifyBackend = true)
            return null
        }
        created.element = pc
        peerConnection = pc
        remoteSdpApplied = false
        val source = f.createAudioSource(MediaConstraints())
        audioSource = source
        localAudioTrack = f.createAudioTrack("audio0", source).also {
            it.setEnabled(micOn)
            pc.addTrack(it, listOf("stream0"))
        }
        if (kind == "video") pc.addTrack(startLocalVideo(ctx, f), listOf("stream0"))
        statsJob = scope.launch {
            while (isActive) {
                peerConnection?.getStats { applyStats(it) }
                delay(1000)
            }
        }
        return pc
    }

    private fun startLocalVideo(ctx: Context, f: PeerConnectionFactory): VideoTrack {
        val source = f.createVideoSource(false)
        videoSource = source
        val cameras = Camera2Enumerator(ctx)
        val name = cameras.deviceNames.firstOrNull { cameras.isFrontFacing(it) } ?: cameras.deviceNames.firstOrNull()
        if (name != null) {
            val helper = SurfaceTextureHelper.create("CaptureThread", eglBaseContext)
            val cap = cameras.createCapturer(name, null)
            cap.initialize(helper, ctx, source.capturerObserver)
            runCatching { cap.startCapture(1280, 720, 30) }
            textureHelper = helper
            capturer = cap
        }
        return f.createVideoTrack("video0", source).also { _localVideoTrack.value = it }
    }

    private fun factory(ctx: Context): PeerConnectionFactory = factory ?: run {
        PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(ctx).createInitializationOptions(),
        )
        PeerConnectionFactory.builder()
            .setVideoEncoderFactory(DefaultVideoEncoderFactory(eglBaseContext, true, true))
            .setVideoDecoderFactory(DefaultVideoDecoderFactory(eglBaseContext))
            .createPeerConnectionFactory()
            .also { factory = it }
    }

    private fun iceServers(arr: JSONArray): List<PeerConnection.IceServer> = (0 until arr.length()).mapNotNull { i ->
        val o = arr.optJSONObject(i) ?: return@mapNotNull null
        val urls = o.optJSONArray("urls")?.let { a -> List(a.length()) { a.getString(it) } }
            ?: listOf(o.optString("urls")).filter { it.isNotBlank() }
        if (urls.isEmpty()) return@mapNotNull null
        PeerConnection.IceServer.builder(urls)
            .setUsername(o.optString("username"))
            .setPassword(o.optString("credential"))
            .createIceServer()
    }

    private fun releaseMedia() {
        val pc = peerConnection
        peerConnection = null
        pc?.dispose()
        runCatching { capturer?.stopCapture() }
        capturer?.dispose()
        capturer = null
        textureHelper?.dispose()
        textureHelper = null
        _localVideoTrack.value?.dispose()
        _localVideoTrack.value = null
        videoSource?.dispose()
        videoSource = null
        localAudioTrack?.dispose()
        localAudioTrack = null
        audioSource?.dispose()
        audioSource = null
        _remoteAudioTrack.value = null
        _remoteVideoTrack.value = null
        _remoteAudioLevel.value = 0f
    }

    private fun applyStats(report: RTCStatsReport) {
        var rtt: Double? = null
        var lost = 0L
        var received = 0L
        var level = 0.0
        for (s in report.statsMap.values) {
            when (s.type) {
                "candidate-pair" -> if (s.members["state"] == "succeeded") {
                    (s.members["currentRoundTripTime"] as? Number)?.let { rtt = it.toDouble() }
                }
                "inbound-rtp" -> if (s.members["kind"] == "audio") {
                    lost = (s.members["packetsLost"] as? Number)?.toLong() ?: 0L
                    received = (s.members["packetsReceived"] as? Number)?.toLong() ?: 0L
                    level = (s.members["audioLevel"] as? Number)?.toDouble() ?: 0.0
                }
            }
        }
        _remoteAudioLevel.value = level.toFloat()
        val r = rtt ?: return
        val loss = if (lost + received > 0) lost.toDouble() / (lost + received) else 0.0
        val bars = when {
            r < 0.15 && loss < 0.02 -> 4
            r < 0.3 && loss < 0.05 -> 3
            r < 0.5 && loss < 0.10 -> 2
            else -> 1
        }
        _signalBars.value = bars
        _connectionQuality.value = when (bars) {
            4, 3 -> "good"
            2 -> "medium"
            else -> "poor"
        }
    }

    /** Returns whether the microphone is on after the toggle. */
    fun toggleMute(): Boolean {
        micOn = !micOn
        localAudioTrack?.setEnabled(micOn)
        return micOn
    }

    /** Returns whether our video is on after the toggle; a call without a camera track stays off. */
    fun toggleVideo(): Boolean {
        val track = _localVideoTrack.value ?: return false
        val on = !track.enabled()
        track.setEnabled(on)
        // The camera is released while video is off.
        runCatching { if (on) capturer?.startCapture(1280, 720, 30) else capturer?.stopCapture() }
        return on
    }

    fun toggleSpeaker() {
        _speakerOn.value = !_speakerOn.value
        audioManager()?.let { setSpeaker(it, _speakerOn.value) }
    }

    fun enterCallAudioMode(speaker: Boolean) {
        val am = audioManager() ?: return
        am.mode = AudioManager.MODE_IN_COMMUNICATION
        setSpeaker(am, speaker)
    }

    private fun exitCallAudioMode() {
        val am = audioManager() ?: return
        setSpeaker(am, false)
        am.mode = AudioManager.MODE_NORMAL
    }

    @Suppress("DEPRECATION")
    private fun setSpeaker(am: AudioManager, on: Boolean) {
        am.isSpeakerphoneOn = on
    }

    private fun audioManager(): AudioManager? = appContext?.getSystemService(AudioManager::class.java)

    // ─── Ringtone ────────────────────────────────────────────────────────────

    private fun startRingtone(ctx: Context) {
        stopRingtone()
        runCatching {
            when (CallPrefs.source.value) {
                RingtoneSource.APP -> {
                    val attrs = AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build()
                    val session = audioManager()?.generateAudioSessionId() ?: 0
                    ringPlayer = MediaPlayer.create(ctx, CallPrefs.nextAppRingtoneRes(), attrs, session)
                        ?.apply {
                            isLooping = true
                            start()
                        }
                }
                RingtoneSource.SYSTEM -> {
                    val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
                    systemRingtone = RingtoneManager.getRingtone(ctx, uri)?.apply {
                        isLooping = true
                        play()
                    }
                }
            }
        }.onFailure { Log.w("CallManager", "ringtone: ${it.message}") }
    }

    private fun stopRingtone() {
        ringPlayer?.let { p -> runCatching { p.stop() }; p.release() }
        ringPlayer = null
        systemRingtone?.stop()
        systemRingtone = null
    }

    // ─── Helpers ─────────────────────────────────────────────────────────────

    /** The id of the call in progress or ringing; null when there is none. */
    internal fun currentCallId(): Int? = callIdOf(_state.value)

    private fun callIdOf(s: CallState): Int? = when (s) {
        is CallState.Outgoing -> s.callId
        is CallState.Incoming -> s.callId
        is CallState.Active -> s.callId
        else -> null
    }

    private fun isLive(s: CallState): Boolean = callIdOf(s) != null

    private fun prepareNewCall(kind: String) {
        pendingCandidates.clear()
        pendingRemoteSdp = null
        remoteSdpApplied = false
        micOn = true
        _minimized.value = false
        // Video calls start on the loudspeaker, voice calls at the ear.
        _speakerOn.value = kind == "video"
        _connectionQuality.value = "good"
        _signalBars.value = 4
    }

    // UI buttons call in from scopes that leave composition as soon as the state changes; the work
    // runs on this object's scope so that does not cancel it halfway.
    private suspend fun <T> detached(block: suspend CoroutineScope.() -> T): T = scope.async(block = block).await()
}

/*
 * Robolectric tests that drive CallManager through MainActivity, MessengerService and Realtime
 * against StubServer, with bob (or carol) as a Peer that gets the app's call events and posts
 * answers and signals back. Each test starts from setUp's state: alice is logged in, the service
 * is created and started, Realtime is connected and bob's event stream is open. tearDown ends any
 * call locally and resets CallManager and Store. Robolectric runs main-looper work only when told,
 * so waitFor and Peer.next idle the main looper on every pass while polling against a 10 s
 * wall-clock limit. PEER_SDP carries no candidate, so only a CANDIDATE sent apart or appended to
 * it lets ICE connect.
 */
package com.dranozo.messenger.call

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.dranozo.messenger.MainActivity
import com.dranozo.messenger.Peer
import com.dranozo.messenger.api.Api
import com.dranozo.messenger.api.Realtime
import com.dranozo.messenger.data.Store
import com.dranozo.messenger.service.MessengerService
import com.dranozo.messenger.stub.StubServer
import java.time.Duration
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.webrtc.SessionDescription
import org.webrtc.SurfaceViewRenderer

/** J28–J30 and the rules they rest on; bob (or carol) plays the other phone through the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp")
class CallTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()
    private lateinit var service: ServiceController<MessengerService>
    private lateinit var bob: Peer

    @Before
    fun setUp() {
        StubServer.start()
        StubServer.reset()
        // Notifications, microphone and camera are granted up front; the video test takes the
        // camera away again so that the call screen's permission request runs.
        shadowOf(app).grantPermissions(
            Manifest.permission.POST_NOTIFICATIONS,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.CAMERA,
        )
        runBlocking { Api.login("alice", "alice123") }
        // The service is built and started here, not by an activity, so tests that never open
        // MainActivity still get Realtime and the incoming-call notification.
        service = Robolectric.buildService(MessengerService::class.java).create().startCommand(0, 1)
        waitFor { Realtime.connected.value }
        // bob connects only after alice's socket is up, and his stream is what Peer.next reads
        // call_incoming, call_signal and call_ended from.
        bob = Peer("bob", "bob123").connect()
    }

    @After
    fun tearDown() {
        // This runs with notifyBackend = false and before CallManager.reset, so a call left by a
        // failed test does not carry into the next one.
        CallManager.endCallLocal("hangup", notifyBackend = false)
        CallManager.reset()
        bob.close()
        service.destroy()
        Store.reset()
    }

    @Test
    fun outgoingCallFromChatIsCancelled() = inChat {
        compose.onNodeWithContentDescription("Позвонить").performClick()
        waitForText("Исходящий вызов…")
        // bob's call_incoming shows that the server rang him, and its kind shows that the chat's
        // call button starts a voice call.
        assertEquals("voice", bob.next("call_incoming").getString("kind"))
        compose.onNodeWithContentDescription("Отмена").performClick()
        waitForText("Отменён")
        // Cancelling while it rings reaches bob as call_ended with reason cancelled, not hangup.
        assertEquals("cancelled", bob.next("call_ended").getString("reason"))
    }

    @Test
    fun incomingCallRingsWithNotificationAndIsDeclined() = inChat {
        // bob calls user 1, alice; the call_id returned here must match the one in the call_ended
        // bob gets after the decline.
        val callId = bob.post("/api/calls", JSONObject().put("callee_id", 1).put("kind", "voice")).getInt("call_id")
        waitForText("Входящий вызов")
        waitForText("Боб")
        val n = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(CallNotifications.INCOMING_ID)
        // Decline comes before Answer, and the actions[0] below relies on that order.
        assertEquals(listOf("Отклонить", "Ответить"), n.actions.map { it.title.toString() })
        n.actions[0].actionIntent.send()
        waitForText("Отклонён")
        val ended = bob.next("call_ended")
        assertEquals(callId, ended.getInt("call_id"))
        assertEquals("rejected", ended.getString("reason"))
    }

    @Test
    fun activeVideoCallConnectsTogglesMinimisesAndHangsUp() = inChat { scenario ->
        // The microphone is granted already, so the call screen asks for the camera alone.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
        compose.onNodeWithContentDescription("Видеозвонок").performClick()
        // The server rings bob before it answers the app; an answer that beats that reply finds no outgoing call.
        waitForText("Исходящий видеовызов…")
        // Robolectric shows no permission dialog, so the grant is made by hand and fed back
        // through onRequestPermissionsResult with the request's own code and permissions, as the
        // system would.
        scenario.onActivity {
            val asked = shadowOf(it).lastRequestedPermission
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
            it.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        }
        val callId = bob.next("call_incoming").getInt("call_id")
        bob.post("/api/calls/$callId/answer")
        // bob's answer adds a video section with mid 1 and carries the candidate, so this call can
        // connect without separate candidates.
        bob.next("call_signal") { it.optJSONObject("sdp")?.optString("type") == "offer" }
        bob.signal(callId, sdp = PEER_SDP + "m=video 9 UDP/TLS/RTP/SAVPF 96\r\na=mid:1\r\na=$CANDIDATE\r\n")
        waitFor { (CallManager.state.value as? CallState.Active)?.connecting == false }
        assertTrue(CallManager.remoteVideoTrack.value != null)
        // The views on screen are the renderers that the remote and local tracks feed.
        compose.waitForIdle()
        // Every renderer in the call dialog's view tree must be a sink of the remote or local
        // video track, and there must be two of them.
        val fed = listOfNotNull(CallManager.remoteVideoTrack.value, CallManager.localVideoTrack.value).flatMap { it.sinks }
        val shown = renderers(ShadowDialog.getLatestDialog().window!!.decorView)
        assertEquals(2, shown.size)
        assertTrue(fed.containsAll(shown))

        // After the three toggles, the checks read the tracks' enabled flags and AudioManager
        // directly, not the icons.
        compose.onNodeWithContentDescription("Микрофон").performClick()
        compose.onNodeWithContentDescription("Видео").performClick()
        compose.onNodeWithContentDescription("Динамик").performClick()
        compose.waitForIdle()
        assertFalse(CallManager.localAudioTrack!!.enabled())
        assertFalse(CallManager.localVideoTrack.value!!.enabled())
        // A video call starts on the loudspeaker; the toggle moves it to the earpiece.
        @Suppress("DEPRECATION")
        assertFalse(app.getSystemService(AudioManager::class.java)!!.isSpeakerphoneOn)

        compose.onNodeWithContentDescription("Свернуть").performClick()
        // Minimising takes the hang-up button off the screen while the call itself stays Active.
        compose.waitUntil(5_000) { !has(hasContentDescription("Сброс")) }
        assertTrue(CallManager.state.value is CallState.Active)
        // What the ongoing-call notification's intent does in MainActivity.
        CallManager.ensureIncomingFromExtras(callId, 0, "", "video")
        compose.waitUntil(5_000) { has(hasContentDescription("Сброс")) }
        hangUpByTap()
    }

    @Test
    fun ringTimeoutAndIceFailureEndTheCall() {
        startCallToBob()
        val ringing = bob.next("call_incoming").getInt("call_id")
        // This moves the main looper's clock 61 s on with no real wait, so the ring timer fires
        // while bob never answers.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        assertEquals(CallState.Ended("timeout"), CallManager.state.value)
        assertEquals(ringing, bob.next("call_ended").getInt("call_id"))

        // Answered, but the peer's answer brings no candidate, so ICE never gets through.
        CallManager.reset()
        startCallToBob()
        val callId = bob.next("call_incoming").getInt("call_id")
        bob.post("/api/calls/$callId/answer")
        bob.next("call_signal") { it.has("sdp") }
        bob.signal(callId, sdp = PEER_SDP)
        // The ICE timing below counts only once bob's answer has been applied as the remote
        // description.
        waitFor { CallManager.peerConnection?.remoteDescription != null }
        // Four idles of 10 s give 40 s of looper time with no candidate, enough for the
        // connection-loss timer to end the call.
        repeat(4) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10)) }
        assertEquals(CallState.Ended("connection_lost"), CallManager.state.value)
        assertEquals("connection_lost", bob.next("call_ended").getString("reason"))
    }

    @Test
    fun callingABusyPeerEndsWithBusy() {
        // Bob's phone is already ringing for carol.
        Peer("carol", "carol123").post("/api/calls", JSONObject().put("callee_id", bob.id).put("kind", "voice"))
        // startCall suspends, so it runs in CallManager's own scope; bob is never read here, since
        // the call ends as busy.
        CallManager.scope.launch { CallManager.startCall(app, bob.id, "voice") }
        waitFor { CallManager.state.value == CallState.Ended("busy") }
    }

    @Test
    fun answeredVoiceCallTakesEarlyCandidatesAndHangsUpByTap() {
        val callId = bob.post("/api/calls", JSONObject().put("callee_id", 1).put("kind", "voice")).getInt("call_id")
        waitFor { CallManager.state.value is CallState.Incoming }
        // Answer from the notification: the receiver opens MainActivity, which answers.
        shadowOf(app.getSystemService(NotificationManager::class.java))
            .getNotification(CallNotifications.INCOMING_ID).actions[1].actionIntent.send()
        // The Answer action opens MainActivity by a started-activity intent, and the test launches
        // that same intent.
        waitFor { shadowOf(app).peekNextStartedActivity() != null }
        ActivityScenario.launch<MainActivity>(shadowOf(app).nextStartedActivity).use {
            bob.next("call_answered")
            // The candidate arrives before the offer, so the app has to hold it until a remote
            // description exists.
            bob.signal(callId, candidate = CANDIDATE)
            bob.signal(callId, sdp = PEER_SDP, type = "offer")
            // The offer carries no candidate: only the early one can connect the call.
            waitFor { (CallManager.state.value as? CallState.Active)?.connecting == false }
            // As the callee, the app replies to bob's offer with an SDP of type answer.
            assertEquals("answer", bob.next("call_signal") { it.has("sdp") }.getJSONObject("sdp").getString("type"))
            hangUpByTap()
        }
    }

    @Test
    fun lostSdpSendEndsWithSignalingError() {
        // The server refuses signals for a call it does not know, on every retry.
        CallManager._state.value = CallState.Active(999_999, 2, "voice", isCaller = true)
        // runBlocking waits through every retry, so the state is read only after the last one has
        // failed.
        runBlocking { sendSignalWithRetry(999_999, SessionDescription(SessionDescription.Type.OFFER, PEER_SDP), null) }
        assertEquals(CallState.Ended("signaling_error"), CallManager.state.value)
    }

    private fun inChat(block: (ActivityScenario<MainActivity>) -> Unit) {
        // EXTRA_OPEN_CHAT 1 opens chat 1, and its greeting text shows that the chat has loaded
        // before the block runs.
        val intent = Intent(app, MainActivity::class.java).putExtra(MainActivity.EXTRA_OPEN_CHAT, 1)
        ActivityScenario.launch<MainActivity>(intent).use {
            waitForText("Привет, Алиса!")
            block(it)
        }
    }

    /**
     * Walks the view tree depth first and collects each SurfaceViewRenderer; other leaf views add
     * nothing.
     */
    private fun renderers(view: View): List<SurfaceViewRenderer> = when (view) {
        is SurfaceViewRenderer -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { renderers(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** A real tap on the dock's last button, which a phone-size screen must show whole. */
    private fun hangUpByTap() {
        compose.onNodeWithContentDescription("Сброс").performClick()
        // The server's call_ended is checked only once currentCallId is null, that is, once the
        // call has ended on the app's side.
        compose.waitUntil(5_000) { CallManager.currentCallId() == null }
        assertEquals("hangup", bob.next("call_ended").getString("reason"))
    }

    private fun startCallToBob() {
        CallManager.scope.launch { CallManager.startCall(app, bob.id, "voice") }
        waitFor { CallManager.state.value is CallState.Outgoing }
    }

    /**
     * An SDP goes with its type (answer by default, offer in the callee test); a candidate always
     * goes with sdpMid 0 and line index 0, which match PEER_SDP's audio section.
     */
    private fun Peer.signal(callId: Int, sdp: String? = null, type: String = "answer", candidate: String? = null) {
        post(
            "/api/calls/$callId/signal",
            JSONObject().apply {
                if (sdp != null) put("sdp", JSONObject().put("type", type).put("sdp", sdp))
                if (candidate != null) put("candidate", JSONObject().put("sdpMid", "0").put("sdpMLineIndex", 0).put("candidate", candidate))
            },
        )
    }

    /** The peer's next event of [type] that matches, while the app's main looper keeps running. */
    private fun Peer.next(type: String, match: (JSONObject) -> Boolean = { true }): JSONObject {
        // Each pass idles the main looper, then waits up to 50 ms for an event; a timeout or error
        // becomes null, an event that fails match is passed over, and after 10 s the method
        // throws.
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            runCatching { awaitEvent(type, 50) }.getOrNull()?.takeIf(match)?.let { return it }
        }
        throw AssertionError("$type not received")
    }

    /**
     * It idles before each check so that posted main-thread work lands, and sleeps 20 ms between
     * tries so that network threads can progress.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "condition not met" }
            Thread.sleep(20)
        }
    }

    private fun has(matcher: androidx.compose.ui.test.SemanticsMatcher) =
        compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()

    private fun waitForText(text: String) = compose.waitUntil(10_000) { has(hasText(text, substring = true)) }

    private companion object {
        /**
         * The ICE candidate bob sends, either on its own or inside his SDP.
         */
        const val CANDIDATE = "candidate:1 1 udp 2122260223 127.0.0.1 9 typ host"
        /**
         * A minimal audio-only SDP with mid 0 and no candidate lines; on its own it cannot connect
         * a call.
         */
        const val PEER_SDP = "v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=mid:0\r\n"
    }
}

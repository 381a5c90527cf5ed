/*
 * Renders the full-screen call UI from CallManager.state, drawing one stage per state variant and
 * closing the screen when the call ends or goes idle. CallScreen runs three effects keyed on the
 * state: one requests missing microphone and camera permissions, one enters call audio mode, and
 * one handles the end of the call. CallStage lays out the avatar, whose glow follows the peer's
 * audio level, above a dock of CallAction buttons built by CallDock and ActiveCallActions.
 * VideoView wraps a WebRTC SurfaceViewRenderer for the local and remote tracks, and peer names and
 * avatars are looked up in Store.chats.
 */
package com.dranozo.messenger.call

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.filled.VideocamOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import com.dranozo.messenger.api.AvatarCrop
import com.dranozo.messenger.api.User
import com.dranozo.messenger.data.Store
import com.dranozo.messenger.ui.Avatar
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.webrtc.RendererCommon
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoTrack

/**
 * Three stops of the vertical background gradient that CallScreen builds, from top to bottom.
 */
private val CallBgTop = Color(0xFF0A121C)
private val CallBgMid = Color(0xFF101A26)
private val CallBgBottom = Color(0xFF071018)
private val Accent = Color(0xFF3BB4D4)
/**
 * AcceptGreen and EndRed are internal, so other files in the module can reuse the same button
 * colors.
 */
internal val AcceptGreen = Color(0xFF2FBF71)
internal val EndRed = Color(0xFFE5484D)
/**
 * Glass fills the dock behind the buttons, and GlassStrong is the more opaque fill for a toggle
 * button that is not highlighted.
 */
private val Glass = Color(0x33202A36)
private val GlassStrong = Color(0x55202A36)

/** Helper for peer user lookup */
@Composable
private fun peerUser(id: Int): User? {
    // Collecting Store.chats here makes every caller recompose when the chat list changes. The
    // result is the peer of the first chat whose peer has this id, and null when there is none;
    // chats with a null peer never match.
    val chats by Store.chats.collectAsState()
    return chats.firstOrNull { it.peer?.id == id }?.peer
}

@Composable
private fun peerName(id: Int): String {
    // Falls back to a generic label with the numeric id when no chat holds this peer or the peer
    // has no displayName.
    return peerUser(id)?.displayName ?: "Пользователь #$id"
}

/** Полноэкранный интерфейс вызова. */
@Composable
fun CallScreen(onDismiss: () -> Unit) {
    // Neither hasMic nor hasCam is remembered, so both are read again on every recomposition and
    // reflect the grants as they stood then.
    val ctx = LocalContext.current
    val state by CallManager.state.collectAsState()
    val hasMic = ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO) ==
        PackageManager.PERMISSION_GRANTED
    val hasCam = ContextCompat.checkSelfPermission(ctx, Manifest.permission.CAMERA) ==
        PackageManager.PERMISSION_GRANTED
    // Limits the permission dialog to one launch for as long as CallScreen stays composed, even if
    // later states are still missing grants.
    var asked by remember { mutableStateOf(false) }
    // If the microphone is denied, or missing from the result without being granted before, the
    // screen is dismissed. A denied camera alone leaves the call screen up.
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { result ->
        if (!(result[Manifest.permission.RECORD_AUDIO] ?: hasMic)) onDismiss()
    }
    // Reruns on every new state value. Audio is needed in any live call state, and video only when
    // that state's kind is "video".
    LaunchedEffect(state) {
        val wantsAudio = state is CallState.Outgoing || state is CallState.Incoming || state is CallState.Active
        val wantsVideo = when (val s = state) {
            is CallState.Active -> s.kind == "video"
            is CallState.Outgoing -> s.kind == "video"
            is CallState.Incoming -> s.kind == "video"
            else -> false
        }
        // For example, an incoming video call with neither permission granted asks for both in a
        // single request.
        val missing = mutableListOf<String>()
        if (wantsAudio && !hasMic) {
            missing += Manifest.permission.RECORD_AUDIO
        }
        // Для видеозвонка доступ к камере запрашивается уже на исходящем/входящем
        // вызове, а не только после активации.
        if (wantsVideo && !hasCam) missing += Manifest.permission.CAMERA
        // After one launch, later state changes build the list again but never show the dialog a
        // second time.
        if (missing.isNotEmpty() && !asked) {
            asked = true
            launcher.launch(missing.toTypedArray())
        }
    }
    // Enters call audio mode on each live state change and passes the current speaker setting, so
    // entering again keeps the user's choice. That value is read once here and is not observed.
    LaunchedEffect(state) {
        when (state) {
            is CallState.Outgoing, is CallState.Incoming, is CallState.Active ->
                CallManager.enterCallAudioMode(CallManager.speakerOn.value)
            else -> Unit
        }
        if (state is CallState.Active) {
            // Для активного вызова включаем удалённое аудио.
            CallManager.remoteAudioTrack.value?.setEnabled(true)
        }
    }
    // For Ended, it waits 1200 ms so EndedCall's reason can be read, then resets CallManager and
    // dismisses. If the state changes during the delay, LaunchedEffect cancels this coroutine, so
    // neither reset nor onDismiss runs. Idle dismisses at once.
    LaunchedEffect(state) {
        when (state) {
            is CallState.Ended -> {
                delay(1200)
                CallManager.reset()
                onDismiss()
            }
            is CallState.Idle -> onDismiss()
            else -> Unit
        }
    }

    // Единый фоновый градиент для всех состояний вызова.
    val bgBrush = Brush.verticalGradient(listOf(CallBgTop, CallBgMid, CallBgBottom))
    // The background sits under every state, including Idle, which draws nothing itself and leaves
    // dismissal to the effect above.
    Box(
        Modifier
            .fillMaxSize()
            .background(bgBrush),
        contentAlignment = Alignment.TopStart,
    ) {
        when (val s = state) {
            is CallState.Idle -> Unit
            is CallState.Outgoing -> OutgoingCall(s)
            is CallState.Incoming -> IncomingCall(s)
            is CallState.Active -> ActiveCall(s)
            is CallState.Ended -> EndedCall(s)
        }
    }
}

/** Экран с причиной завершения вызова. */
@Composable
private fun EndedCall(s: CallState.Ended) {
    // Stays up only for the 1200 ms delay the end effect waits before dismissing.
    Column(
        Modifier.fillMaxSize(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        Text(
            endReasonLabel(s.reason),
            color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.SemiBold
        )
    }
}

/**
 * Maps the reason strings to labels. "timeout" and "missed" share one label, and any other value,
 * empty included, gets the generic one.
 */
private fun endReasonLabel(reason: String): String = when (reason) {
    "rejected" -> "Отклонён"
    "cancelled" -> "Отменён"
    "busy" -> "Занято"
    "unavailable" -> "Абонент недоступен"
    "timeout" -> "Нет ответа"
    "missed" -> "Нет ответа"
    "taken" -> "Отвечено на другом устройстве"
    "connection_lost" -> "Связь потеряна"
    "signaling_error" -> "Ошибка соединения"
    else -> "Звонок завершён"
}

@Composable
private fun OutgoingCall(s: CallState.Outgoing) {
    // A scope tied to this composable, so a hang-up coroutine is cancelled if the stage leaves
    // composition.
    val scope = rememberCoroutineScope()
    // The user only feeds the avatar, and the title goes through peerName's fallback.
    val user = peerUser(s.peerId)
    CallStage(
        title = peerName(s.peerId),
        subtitle = if (s.kind == "video") "Исходящий видеовызов…" else "Исходящий вызов…",
        user = user,
        pulse = true,
        bottom = {
            CallDock {
                CallAction(Icons.Filled.CallEnd, "Отмена", EndRed, Color.White) {
                    scope.launch { CallManager.hangUp() }
                }
            }
        },
    )
}

@Composable
private fun IncomingCall(s: CallState.Incoming) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Unlike OutgoingCall, the title comes from the name carried in the state rather than from the
    // chat list.
    val user = peerUser(s.callerId)
    CallStage(
        title = s.callerName,
        subtitle = if (s.kind == "video") "Входящий видеовызов" else "Входящий вызов",
        user = user,
        pulse = true,
        bottom = {
            CallDock {
                // Passes "rejected", which endReasonLabel maps to its own label.
                CallAction(Icons.Filled.CallEnd, "Отклонить", EndRed, Color.White) {
                    scope.launch { CallManager.reject("rejected") }
                }
                // For video calls only the label changes to "Видео"; the action is the same accept
                // call with the context.
                CallAction(Icons.Filled.Call, if (s.kind == "video") "Видео" else "Принять", AcceptGreen, Color.White) {
                    scope.launch { CallManager.accept(ctx) }
                }
            }
        },
    )
}

@Composable
private fun ActiveCall(s: CallState.Active) {
    val scope = rememberCoroutineScope()
    // Because remember has no key, muted and videoOn survive updates to the Active state (for
    // example connecting turning false) while this composable stays composed. muted starts false,
    // and videoOn starts true only for video calls.
    var muted by remember { mutableStateOf(false) }
    var videoOn by remember { mutableStateOf(s.kind == "video") }
    // Состояние динамика берём прямо из StateFlow.
    val spkOn by CallManager.speakerOn.collectAsState()
    // quality is compared to "poor" and "medium" below, and bars feeds SignalBars.
    val quality by CallManager.connectionQuality.collectAsState()
    val bars by CallManager.signalBars.collectAsState()
    var elapsedSec by remember { mutableStateOf(0) }
    val user = peerUser(s.peerId)
    val remoteVideo by CallManager.remoteVideoTrack.collectAsState()
    val localVideo by CallManager.localVideoTrack.collectAsState()

    // Elapsed time is worked out from the wall clock on each tick rather than counted, so late
    // ticks cause no drift. For example, startedAtMs 65,400 ms ago gives 65, shown as "1:05".
    // coerceAtLeast(0) keeps a start time in the future at 0.
    LaunchedEffect(s.startedAtMs, s.connecting) {
        while (true) {
            elapsedSec = ((System.currentTimeMillis() - s.startedAtMs) / 1000).toInt().coerceAtLeast(0)
            delay(1000)
        }
    }

    // reconnecting wins over connecting, which wins over quality. Any other quality value leaves
    // statusText null.
    val statusText = when {
        s.reconnecting -> "Переподключение…"
        s.connecting -> "Соединение…"
        quality == "poor" -> "Слабая связь"
        quality == "medium" -> "Средняя связь"
        else -> null
    }

    // Remote video is shown only for a video call whose remote track has arrived; until then the
    // avatar stage is drawn.
    val showRemoteVideo = s.kind == "video" && remoteVideo != null

    // Children of this Box draw in order, so remote video is at the bottom, then the dimming
    // gradient, the local tile and finally the text and dock overlays.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        if (showRemoteVideo) {
            // Видеопоток собеседника — на всю площадь, слой
            // затемнения — поверх.
            VideoView(remoteVideo, Modifier.fillMaxSize())
            Box(
                Modifier
                    .fillMaxSize()
                    .background(
                        Brush.verticalGradient(
                            listOf(
                                Color(0x66000000),
                                Color.Transparent,
                                Color(0x99000000),
                            )
                        )
                    )
            )
        }
        // Свой видеопоток — плашка в углу, зеркально.
        if (s.kind == "video" && localVideo != null && videoOn) {
            // The self-view tile sits in the top end corner below the status bar, clipped and
            // bordered with the same 18 dp rounded shape.
            Box(
                Modifier
                    .align(Alignment.TopEnd)
                    .statusBarsPadding()
                    .padding(16.dp)
                    .size(width = 112.dp, height = 152.dp)
                    .clip(RoundedCornerShape(18.dp))
                    .border(1.dp, Color.White.copy(0.28f), RoundedCornerShape(18.dp))
                    .background(Color.Black)
            ) {
                // mirror = true flips only the local preview.
                VideoView(localVideo, Modifier.fillMaxSize(), mirror = true)
            }
        }

        // Without remote video, statusText takes the subtitle slot and the timer moves to the row
        // below it.
        if (!showRemoteVideo) {
            CallStage(
                title = peerName(s.peerId),
                subtitle = statusText ?: formatDuration(elapsedSec),
                user = user,
                pulse = s.connecting || s.reconnecting,
                belowSubtitle = {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        // The timer is drawn here only when statusText holds the subtitle, so it
                        // never shows twice.
                        if (statusText != null) {
                            Text(
                                formatDuration(elapsedSec),
                                color = Color.White.copy(alpha = 0.85f),
                                fontSize = 18.sp,
                                fontWeight = FontWeight.SemiBold,
                            )
                        }
                        // While connecting or reconnecting, one bar is shown. Otherwise bars is
                        // clamped to 0..4 to match the four bar heights.
                        SignalBars(
                            level = if (s.connecting || s.reconnecting) 1 else bars.coerceIn(0, 4),
                            weak = quality == "poor" || s.reconnecting,
                        )
                    }
                },
                bottom = {
                    CallDock {
                        // muted is set to the negation of toggleMute's result, while videoOn takes
                        // toggleVideo's result directly. The speaker toggle sets no local state
                        // because spkOn is collected from CallManager.speakerOn.
                        ActiveCallActions(
                            muted = muted,
                            videoOn = videoOn,
                            speakerOn = spkOn,
                            showVideo = true,
                            onMute = { muted = !CallManager.toggleMute() },
                            onVideo = { videoOn = CallManager.toggleVideo() },
                            onSpeaker = { CallManager.toggleSpeaker() },
                            onEnd = { scope.launch { CallManager.hangUp() } },
                        )
                    }
                },
            )
        } else {
            // Поверх видео собеседника: имя, таймер и качество связи сверху.
            Column(
                Modifier
                    .align(Alignment.TopCenter)
                    .statusBarsPadding()
                    .padding(top = 18.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top,
            ) {
                // This overlay repeats the stage's name, timer and signal, since CallStage is not
                // drawn over remote video.
                Text(
                    peerName(s.peerId),
                    color = Color.White,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                )
                Spacer(Modifier.height(6.dp))
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    Text(
                        formatDuration(elapsedSec),
                        color = Color.White.copy(alpha = 0.9f),
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    SignalBars(
                        level = if (s.connecting || s.reconnecting) 1 else bars.coerceIn(0, 4),
                        weak = quality == "poor" || s.reconnecting,
                    )
                }
                // The status is amber when the link is poor or reconnecting, and dim white for
                // connecting or medium quality.
                if (statusText != null) {
                    Text(
                        statusText,
                        color = if (quality != "poor" && !s.reconnecting) {
                            Color.White.copy(alpha = 0.7f)
                        } else {
                            Color(0xFFFFB74D)
                        },
                        fontSize = 13.sp,
                    )
                }
            }
            // Placed at the bottom by Box alignment, since no CallStage column with a weighted
            // spacer pushes it down here.
            CallDock(Modifier.align(Alignment.BottomCenter)) {
                ActiveCallActions(
                    muted = muted,
                    videoOn = videoOn,
                    speakerOn = spkOn,
                    showVideo = true,
                    onMute = { muted = !CallManager.toggleMute() },
                    onVideo = { videoOn = CallManager.toggleVideo() },
                    onSpeaker = { CallManager.toggleSpeaker() },
                    onEnd = { scope.launch { CallManager.hangUp() } },
                )
            }
        }
    }
}

/** Кнопки активного вызова: микрофон, видео, динамик и сброс. */
@Composable
internal fun ActiveCallActions(
    muted: Boolean,
    videoOn: Boolean,
    speakerOn: Boolean,
    showVideo: Boolean,
    onMute: () -> Unit,
    onVideo: () -> Unit,
    onSpeaker: () -> Unit,
    onEnd: () -> Unit,
) {
    // A toggle is highlighted with a white fill and a black icon when it is active. For the
    // microphone, that means muted.
    CallAction(
        if (muted) Icons.Filled.MicOff else Icons.Filled.Mic,
        "Микрофон",
        if (muted) Color.White else GlassStrong,
        if (muted) Color.Black else Color.White,
        onClick = onMute,
    )
    // Every caller in this file passes showVideo = true, so the video button always appears here.
    if (showVideo) {
        // The video button is highlighted when video is off, which follows the same pattern as
        // mute.
        CallAction(
            if (videoOn) Icons.Filled.Videocam else Icons.Filled.VideocamOff,
            "Видео",
            if (!videoOn) Color.White else GlassStrong,
            if (!videoOn) Color.Black else Color.White,
            onClick = onVideo,
        )
    }
    CallAction(
        Icons.AutoMirrored.Filled.VolumeUp,
        "Динамик",
        if (speakerOn) Color.White else GlassStrong,
        if (speakerOn) Color.Black else Color.White,
        onClick = onSpeaker,
    )
    // tint is left at its white default.
    CallAction(Icons.Filled.CallEnd, "Сброс", EndRed, onClick = onEnd)
}

/** Общий экран вызова: аватар по центру со свечением по громкости собеседника,
 *  имя, статус, дополнительный слот под статусом и нижний док действий. */
@Composable
private fun CallStage(
    title: String,
    subtitle: String,
    user: User?,
    pulse: Boolean,
    belowSubtitle: (@Composable () -> Unit)? = null,
    bottom: @Composable () -> Unit,
) {
    // Ореол реагирует на громкость собеседника.
    val level by CallManager.remoteAudioLevel.collectAsState()
    // One infinite transition drives both values. With pulse false, scale animates from 1 to 1 and
    // so stays still, while alpha still swings between 0.35 and 0.20.
    val transition = rememberInfiniteTransition(label = "pulse")
    val idleScale = 1f
    val scale by transition.animateFloat(
        initialValue = idleScale,
        targetValue = if (pulse) 1.06f else idleScale,
        animationSpec = infiniteRepeatable(
            animation = tween(1200, easing = LinearEasing),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "pulseScale",
    )
    val alpha by transition.animateFloat(
        initialValue = 0.35f,
        targetValue = if (pulse) 0.08f else 0.20f,
        animationSpec = infiniteRepeatable(
            animation = tween(1200, easing = LinearEasing),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "pulseAlpha",
    )
    // The level is clamped to 0..1, which gives an avatar scale of 1.0..1.22. For example, level
    // 0.5 gives 1.11.
    val levelScale = level.coerceIn(0f, 1f) * 0.22f + 1f
    // For example, a pulse scale of 1.03 with level 0.5 gives 1.03 × 1.19 ≈ 1.226.
    val glowScale = (if (pulse) scale else 1f) * (1f + level.coerceIn(0f, 1f) * 0.38f)
    // For example, alpha 0.35 at full level gives 0.35 + 0.45 = 0.80. The clamp keeps the ring
    // between 0.12 and 0.90.
    val glowAlpha = (alpha + level.coerceIn(0f, 1f) * 0.45f).coerceIn(0.12f, 0.90f)
    Column(
        Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .navigationBarsPadding(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top,
    ) {
        Spacer(Modifier.height(72.dp))
        Box(contentAlignment = Alignment.Center) {
            // The outer glow ring's border width grows from 2 dp at level 0 to 6 dp at level 1.
            Box(
                Modifier
                    .size(168.dp)
                    .scale(glowScale)
                    .border(
                        width = (2 + level * 4).dp,
                        color = Accent.copy(alpha = glowAlpha),
                        shape = CircleShape,
                    )
            )
            // The inner 148 dp ring scales with the level around a 136 dp avatar, inset by 6 dp of
            // padding.
            Box(
                Modifier
                    .size(148.dp)
                    .scale(levelScale)
                    .border(1.dp, Color.White.copy(alpha = 0.12f), CircleShape)
                    .padding(6.dp)
            ) {
                // With no known user, the avatar uses the title, a fixed color and a default crop.
                val callName = user?.displayName ?: title
                val callColor = user?.avatarColor ?: "#3ba9c9"
                val callCrop = user?.avatarCrop ?: AvatarCrop()
                Avatar(callName, callColor, 136.dp, false, user?.avatarUrl, callCrop)
            }
        }
        Spacer(Modifier.height(28.dp))
        Text(
            title,
            color = Color.White,
            fontSize = 28.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(horizontal = 24.dp),
        )
        Spacer(Modifier.height(8.dp))
        Text(
            subtitle,
            color = Color.White.copy(alpha = 0.68f),
            fontSize = 15.sp,
            textAlign = TextAlign.Center,
        )
        if (belowSubtitle != null) {
            Spacer(Modifier.height(12.dp))
            belowSubtitle()
        }
        // The weighted spacer takes the leftover height, which pushes the dock to the bottom.
        Spacer(Modifier.weight(1f))
        bottom()
    }
}

@Composable
private fun CallDock(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    // The outer padding keeps the dock off the screen edges. Then come the clip, the glass fill
    // and the border, and the inner padding insets the buttons.
    Box(
        modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .padding(horizontal = 16.dp, vertical = 16.dp)
            .clip(RoundedCornerShape(28.dp))
            .background(Glass)
            .border(1.dp, Color.White.copy(alpha = 0.08f), RoundedCornerShape(28.dp))
            .padding(horizontal = 22.dp, vertical = 18.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The actions share the dock's width evenly, so four of them fit a phone's screen.
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            content()
        }
    }
}

@Composable
internal fun CallAction(
    icon: androidx.compose.ui.graphics.vector.ImageVector,
    label: String,
    bg: Color,
    tint: Color = Color.White,
    size: Dp = 68.dp,
    onClick: () -> Unit,
) {
    // Capping the width at 84 dp keeps a long label from widening its column in the evenly spaced
    // row.
    Column(
        modifier = Modifier.widthIn(max = 84.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top,
    ) {
        IconButton(
            onClick = onClick,
            modifier = Modifier
                .size(size)
                .clip(CircleShape)
                .background(bg),
        ) {
            // The icon is 38% of the button, so a 68 dp button has a 25.84 dp icon.
            Icon(
                icon,
                contentDescription = label,
                modifier = Modifier.size(size * 0.38f),
                tint = tint,
            )
        }
        Spacer(Modifier.height(8.dp))
        Text(
            label,
            color = Color.White.copy(alpha = 0.78f),
            fontSize = 12.sp,
        )
    }
}

/**
 * For example, 125 gives "2:05". Minutes are not folded into hours, so 3725 gives "62:05".
 */
private fun formatDuration(sec: Int): String {
    val m = sec / 60
    val r = sec % 60
    return "%d:%02d".format(m, r)
}

/**
 * Четырёхуровневая индикация уровня связи — зелёная при нормальной связи,
 * оранжевая при слабой связи или реконнекте.
 */
@Composable
private fun SignalBars(level: Int, weak: Boolean) {
    // One active color covers all lit bars: amber when weak, green otherwise.
    val activeColor = if (weak) Color(0xFFFFB74D) else Color(0xFF66BB6A)
    val inactiveColor = Color.White.copy(alpha = 0.22f)
    val heights = listOf(6.dp, 10.dp, 14.dp, 18.dp)
    Row(
        modifier = Modifier.height(18.dp),
        verticalAlignment = Alignment.Bottom,
        horizontalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        // Bars with an index below the level are lit. Level 0 lights none, 4 lights all, and
        // anything above 4 also lights all.
        heights.forEachIndexed { index, h ->
            Box(
                Modifier
                    .size(width = 4.dp, height = h)
                    .clip(RoundedCornerShape(1.dp))
                    .background(if (index < level) activeColor else inactiveColor)
            )
        }
    }
}

/**
 * WebRTC SurfaceViewRenderer в формате Compose. Создаёт рендерер при каждой
 * смене трека, подключает к нему VideoTrack и освобождает его при смене
 * трека или при выходе с экрана.
 */
@Composable
private fun VideoView(
    track: VideoTrack?,
    modifier: Modifier = Modifier,
    mirror: Boolean = false,
) {
    val ctx = LocalContext.current
    // The renderer is held in state so that storing one from the effect triggers recomposition.
    val renderer = remember { mutableStateOf<SurfaceViewRenderer?>(null) }
    // A new renderer is made for each track value, null included, and initialized with
    // CallManager's shared EGL context. onDispose removes the sink before release, so the track
    // stops feeding the renderer before it is released.
    DisposableEffect(track) {
        val r = SurfaceViewRenderer(ctx).apply {
            init(CallManager.eglBaseContext, null)
            setMirror(mirror)
            setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL)
        }
        renderer.value = r
        if (track != null) track.addSink(r)
        onDispose {
            if (track != null) track.removeSink(r)
            r.release()
        }
    }
    // The factory runs once per key, so the view is made again when the effect sets its renderer.
    key(renderer.value) {
        // On the first composition the effect has not run yet, so the factory gets a bare renderer
        // that receives no frames. It is replaced once the effect stores the initialized one and
        // the key changes.
        AndroidView(
            factory = { renderer.value ?: SurfaceViewRenderer(ctx) },
            modifier = modifier,
        )
    }
}

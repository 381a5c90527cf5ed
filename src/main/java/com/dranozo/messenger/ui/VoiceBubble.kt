package com.dranozo.messenger.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.setProgress
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dranozo.messenger.api.Api
import com.dranozo.messenger.api.Media
import com.dranozo.messenger.api.Message
import com.dranozo.messenger.audio.RecordedVoice
import com.dranozo.messenger.audio.VoicePlayer
import com.dranozo.messenger.data.Store
import kotlinx.coroutines.launch

/**
 * Voice note in a bubble: play/pause through VoicePlayer, the waveform as the progress bar (tap or
 * drag seeks while it plays), the time, and the transcript or the button that asks for it.
 */
@Composable
fun VoiceBubble(media: Media, mine: Boolean, textColor: Color, secondaryColor: Color) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val playingId by VoicePlayer.playingMediaId.collectAsState()
    val loadingId by VoicePlayer.loadingMediaId.collectAsState()
    val progress by VoicePlayer.progress.collectAsState()
    val playing = playingId == media.id
    val shown = if (playing) progress else 0f
    val transcribing = remember { mutableStateOf(false) }
    // Notes sent without levels still get an even bar so there is something to seek on.
    val bars = media.waveform.ifEmpty { List(32) { 0.3f } }
    val played = MaterialTheme.colorScheme.primary
    val rest = if (mine) textColor.copy(alpha = 0.35f) else secondaryColor.copy(alpha = 0.45f)
    Column(Modifier.widthIn(min = 200.dp, max = 280.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = { VoicePlayer.toggle(context, media) }) {
                if (loadingId == media.id) {
                    CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                } else {
                    Icon(
                        if (playing) Icons.Default.Pause else Icons.Default.PlayArrow,
                        contentDescription = if (playing) "Пауза" else "Воспроизвести",
                        tint = textColor,
                    )
                }
            }
            Canvas(
                Modifier
                    .weight(1f)
                    .height(28.dp)
                    .pointerInput(playing) {
                        detectTapGestures { if (playing) VoicePlayer.seekTo(it.x / size.width) }
                    }
                    .pointerInput(playing) {
                        detectHorizontalDragGestures { change, _ -> if (playing) VoicePlayer.seekTo(change.position.x / size.width) }
                    }
                    .semantics {
                        contentDescription = "Позиция воспроизведения"
                        setProgress { if (playing) VoicePlayer.seekTo(it); playing }
                    },
            ) {
                val step = size.width / bars.size
                bars.forEachIndexed { i, level ->
                    val h = (level.coerceIn(0.08f, 1f)) * size.height
                    drawRoundRect(
                        color = if ((i + 0.5f) / bars.size <= shown) played else rest,
                        topLeft = Offset(i * step + step * 0.2f, (size.height - h) / 2),
                        size = Size(step * 0.6f, h),
                        cornerRadius = CornerRadius(step * 0.3f),
                    )
                }
            }
            val ms = if (playing) (progress * media.durationMs).toInt() else media.durationMs
            Text(
                "%d:%02d".format(ms / 60000, ms / 1000 % 60),
                modifier = Modifier.padding(start = 8.dp),
                color = secondaryColor,
                fontSize = 12.sp,
            )
        }
        if (media.transcript.isNotBlank()) {
            Text(media.transcript, modifier = Modifier.padding(horizontal = 8.dp), color = textColor, fontSize = 14.sp)
        } else {
            TextButton(onClick = { scope.launch { transcribeVoice(media, transcribing) } }, enabled = !transcribing.value) {
                Text(if (transcribing.value) "Расшифровка…" else "Расшифровать", fontSize = 12.sp)
            }
        }
    }
}

/** Uploads a finished recording with its length and levels and sends it as a voice message. */
suspend fun sendVoice(chatId: Int, voice: RecordedVoice, replyTo: MutableState<Message?>) {
    runCatching {
        Api.uploadMedia(voice.file.name, voice.file, "audio/mp4", "voice", durationMs = voice.durationMs, waveform = voice.waveform)
    }.onSuccess {
        Store.sendMediaMessage(chatId, "voice", it.id, replyTo.value?.id)
        replyTo.value = null
    }.onFailure { Store.reportError(it.message ?: "Не удалось отправить голосовое") }
    // The server holds its own copy now; a failed take is not kept either.
    voice.file.delete()
}

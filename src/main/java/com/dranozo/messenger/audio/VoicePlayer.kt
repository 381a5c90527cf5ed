package com.dranozo.messenger.audio

import android.content.Context
import android.media.MediaPlayer
import com.dranozo.messenger.api.Api
import com.dranozo.messenger.api.Media
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Singleton voice player: one [MediaPlayer] and observable state. Media is fetched via
 * [Api.downloadMedia] into a cache file under `cacheDir/media/` before playback.
 */
object VoicePlayer {
    /**
     * Main.immediate keeps player and state changes on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /** Media id currently playing, 0 when idle. */
    val playingMediaId = MutableStateFlow(0)

    /** 0..1 progress of the current item. */
    val progress = MutableStateFlow(0f)

    /** Media id being downloaded before playback starts, 0 when none. */
    val loadingMediaId = MutableStateFlow(0)

    private var player: MediaPlayer? = null
    private var ticker: Job? = null

    fun toggle(context: Context, media: Media) {
        if (playingMediaId.value == media.id) {
            stop()
            return
        }
        // Stops any current item first, so only one MediaPlayer is ever held.
        stop()
        loadingMediaId.value = media.id
        scope.launch {
            val file = runCatching { Api.downloadMedia(cacheFile(context, media), media) }.getOrNull()
            // A later tap took over while this download ran: its own download plays, and this one
            // leaves the player and the loading state to it.
            if (loadingMediaId.value != media.id) return@launch
            // Cleared before the null check, so a failed download still ends the loading state.
            loadingMediaId.value = 0
            if (file == null) return@launch
            play(file, media.id)
        }
    }

    private fun play(file: File, mediaId: Int) {
        val mp = MediaPlayer()
        try {
            mp.setDataSource(file.absolutePath)
            mp.prepare()
            mp.start()
        } catch (_: Exception) {
            // On failure player stays null and the state stays idle, so this instance must be
            // released here.
            runCatching { mp.release() }
            return
        }
        player = mp
        playingMediaId.value = mediaId
        progress.value = 0f
        mp.setOnCompletionListener { stop() }
        ticker = scope.launch {
            while (true) {
                // The loop ends once stop() clears player.
                val p = player ?: break
                val dur = p.duration
                // A duration of zero or less is unknown, so no progress is derived from it.
                if (dur <= 0) break
                progress.value = (p.currentPosition.toFloat() / dur).coerceIn(0f, 1f)
                delay(120)
            }
        }
    }

    fun seekTo(fraction: Float) {
        val p = player ?: return
        val dur = p.duration
        if (dur <= 0) return
        runCatching { p.seekTo((fraction.coerceIn(0f, 1f) * dur).toInt()) }
        progress.value = fraction.coerceIn(0f, 1f)
    }

    fun stop() {
        ticker?.cancel()
        ticker = null
        player?.let { p ->
            runCatching { if (p.isPlaying) p.stop() }
            runCatching { p.release() }
        }
        player = null
        playingMediaId.value = 0
        progress.value = 0f
    }

    /** File under cacheDir/media named by id and a sanitized tail of the media name. */
    fun cacheFile(context: Context, media: Media): File {
        val dir = File(context.cacheDir, "media").apply { mkdirs() }
        // Example: "my voice note.m4a" becomes "my_voice_note.m4a". takeLast keeps the end of long
        // names, so the extension survives, and the id prefix keeps same-named media apart.
        val safe = media.name.replace(Regex("[^A-Za-z0-9._-]"), "_").takeLast(40)
        return File(dir, "${media.id}-$safe")
    }
}

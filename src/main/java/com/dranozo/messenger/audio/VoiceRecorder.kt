/*
 * Records microphone audio into a new file per take and exposes a smoothed live level. start
 * builds and starts a MediaRecorder, then a main-thread loop polls its peak amplitude every 60 ms,
 * feeding the flow and a rolling sample buffer. A non-null recorder is the only "recording" flag;
 * stop or cancel clears it, which also ends the loop. stop turns the buffer into bars and keeps
 * the file only if it checks out, while cancel always deletes it.
 */
package com.dranozo.messenger.audio

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Voice note recorder: MediaRecorder m4a into the cache directory. The live amplitude
 * (0..1, normalized + smoothed) is exposed as a flow; the finished note carries 32
 * downsampled amplitude bars as its waveform.
 */
class VoiceRecorder(private val context: Context) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val _amplitude = MutableStateFlow(0f)
    val amplitude: StateFlow<Float> = _amplitude.asStateFlow()

    private var recorder: MediaRecorder? = null
    private var target: File? = null
    private var startedAt = 0L
    private var ampJob: Job? = null
    private val samples = mutableListOf<Float>()

    val isRecording get() = recorder != null

    /** false when the recorder cannot be started. */
    fun start(): Boolean {
        // A repeated start while recording reports success and leaves the current take untouched.
        if (recorder != null) return true
        val dir = File(context.cacheDir, "voice").apply { mkdirs() }
        val file = File(dir, "voice-${System.currentTimeMillis()}.m4a")
        var r: MediaRecorder? = null
        return try {
            r = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                MediaRecorder(context)
            } else {
                @Suppress("DEPRECATION")
                MediaRecorder()
            }
            // MediaRecorder needs the source, then the format, then the encoder, before prepare
            // and start; another order throws into the catch below.
            r.setAudioSource(MediaRecorder.AudioSource.MIC)
            r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            r.setAudioSamplingRate(44100)
            r.setAudioEncodingBitRate(64_000)
            r.setOutputFile(file.absolutePath)
            r.prepare()
            r.start()
            recorder = r
            target = file
            startedAt = System.currentTimeMillis()
            samples.clear()
            _amplitude.value = 0f
            ampJob?.cancel()
            ampJob = scope.launch {
                while (recorder != null) {
                    val amp = runCatching { recorder?.maxAmplitude ?: 0 }.getOrDefault(0)
                    // Example: a peak of 8000 gives 0.5, and with a previous level of 0.2 the new
                    // level is 0.2*0.35 + 0.5*0.65 = 0.395.
                    val norm = (amp / 16000f).coerceIn(0f, 1f)
                    _amplitude.value = _amplitude.value * 0.35f + norm * 0.65f
                    samples.add(_amplitude.value)
                    // This keeps only the latest 400 samples, about 24 s at 60 ms each, so bars
                    // for longer notes show only that final stretch.
                    if (samples.size > 400) samples.removeAt(0)
                    delay(60)
                }
            }
            true
        } catch (e: Exception) {
            stopAmplitude()
            // Here recorder is still null, so this releases the half-set-up local instance.
            runCatching { (recorder ?: r)?.release() }
            recorder = null
            file.delete()
            false
        }
    }

    fun elapsedMs(): Long = if (startedAt != 0L) System.currentTimeMillis() - startedAt else 0L

    /** Finish the recording; returns the captured note, or null when unusable (<0.7s/empty/err). */
    fun stop(): RecordedVoice? {
        val r = recorder ?: return null
        val file = target
        // Duration and bars are read before the state below is cleared.
        val durationMs = elapsedMs().toInt()
        val bars = downsample(samples, 32)
        stopAmplitude()
        recorder = null
        target = null
        startedAt = 0L
        var ok = false
        try {
            // MediaRecorder.stop throws when no usable audio was captured, and the catch then only
            // releases, leaving ok false.
            r.stop()
            r.release()
            ok = file != null && file.length() > 0 && durationMs > 700
        } catch (e: Exception) {
            runCatching { r.release() }
        }
        if (!ok || file == null) {
            file?.delete()
            return null
        }
        return RecordedVoice(file, durationMs, bars)
    }

    /** Release everything and discard the take. */
    fun cancel() {
        val r = recorder ?: return
        val file = target
        stopAmplitude()
        recorder = null
        target = null
        startedAt = 0L
        samples.clear()
        runCatching { r.stop() }
        runCatching { r.release() }
        file?.delete()
    }

    private fun stopAmplitude() {
        ampJob?.cancel()
        ampJob = null
        _amplitude.value = 0f
    }

    /**
     * Example: 400 samples into 32 bars gives a step of 12.5, so bar 0 takes the max of samples 0
     * to 11 and bar 1 takes samples 12 to 24. Each bar is floored at 0.08. With fewer samples than
     * bars, some ranges are empty and stay at 0.08.
     */
    private fun downsample(src: List<Float>, n: Int): List<Float> {
        if (src.isEmpty()) return List(n) { 0.2f }
        val out = ArrayList<Float>(n)
        val step = src.size.toFloat() / n
        for (i in 0 until n) {
            val a = (i * step).toInt()
            val b = ((i + 1) * step).toInt().coerceAtMost(src.size)
            var m = 0.08f
            for (j in a until b) m = maxOf(m, src[j])
            out.add(m.coerceIn(0.08f, 1f))
        }
        return out
    }
}

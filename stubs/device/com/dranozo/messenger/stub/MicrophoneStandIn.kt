package com.dranozo.messenger.stub

import android.media.MediaRecorder
import java.io.File
import java.io.RandomAccessFile
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaRecorder

/**
 * Stands for the device's microphone and audio encoder under Robolectric (whose own MediaRecorder
 * shadow writes nothing): while recording it "hears" a steady 3 Hz swell of a 440 Hz tone, reports
 * its peak through getMaxAmplitude, and on stop writes what it heard as 16-bit mono PCM in a WAV
 * file at the output path, as long as the recording lasted.
 */
@Implements(MediaRecorder::class)
class MicrophoneStandIn : ShadowMediaRecorder() {
    private var startedAt = 0L

    @Implementation
    override fun start() {
        super.start()
        startedAt = System.currentTimeMillis()
    }

    @Implementation
    protected fun getMaxAmplitude(): Int = if (startedAt == 0L) 0 else abs(level(System.currentTimeMillis() - startedAt) * 32767).toInt()

    @Implementation
    override fun stop() {
        super.stop()
        val ms = System.currentTimeMillis() - startedAt
        val rate = 8000
        val samples = (ms * rate / 1000).toInt()
        RandomAccessFile(File(outputPath), "rw").use { out ->
            out.setLength(0)
            val header = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN)
            header.put("RIFF".toByteArray()).putInt(36 + samples * 2).put("WAVEfmt ".toByteArray())
                .putInt(16).putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
                .put("data".toByteArray()).putInt(samples * 2)
            out.write(header.array())
            val data = java.nio.ByteBuffer.allocate(samples * 2).order(java.nio.ByteOrder.LITTLE_ENDIAN)
            for (i in 0 until samples) {
                val t = i * 1000L / rate
                data.putShort((level(t) * sin(2 * PI * 440 * i / rate) * 32767).toInt().toShort())
            }
            out.write(data.array())
        }
        startedAt = 0L
    }

    /** Loudness 0..1 at [ms] into the take: a swell three times a second. */
    private fun level(ms: Long) = 0.2 + 0.6 * abs(sin(PI * 3 * ms / 1000.0))
}

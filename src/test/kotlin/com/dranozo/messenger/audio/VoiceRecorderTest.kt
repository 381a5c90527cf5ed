package com.dranozo.messenger.audio

import android.os.Looper
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The recorder's rule: a take of 700 ms or less is discarded, a longer one is kept with 32 bars. */
@RunWith(RobolectricTestRunner::class)
class VoiceRecorderTest {
    @Test
    fun recordingOf700MsOrLessIsDiscarded() {
        val app = RuntimeEnvironment.getApplication()
        val recorder = VoiceRecorder(app)
        assertTrue(recorder.start())
        assertNull(recorder.stop())
        assertEquals(0, File(app.cacheDir, "voice").listFiles()!!.size)

        assertTrue(recorder.start())
        // The take is timed by the wall clock, so real time has to pass; the level sampling runs on
        // the main looper, which Robolectric advances only when told.
        Thread.sleep(800)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800))
        val voice = recorder.stop()!!
        assertTrue(voice.durationMs > 700 && voice.file.length() > 44)
        assertEquals(32, voice.waveform.size)
        assertTrue(voice.waveform.any { it > 0.08f })
    }
}

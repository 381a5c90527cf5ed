/*
 * Bundles a recorded voice file with its millisecond duration and optional waveform.
 */
package com.dranozo.messenger.audio

import java.io.File

data class RecordedVoice(
    val file: File,
    val durationMs: Int,
    val waveform: List<Float> = emptyList(),
)

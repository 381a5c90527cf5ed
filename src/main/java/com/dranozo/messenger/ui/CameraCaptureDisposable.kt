/*
 * A Compose effect cleanup that unbinds all CameraX use cases from the process camera provider and
 * ignores any failure.
 */
package com.dranozo.messenger.ui

import android.content.Context
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.runtime.DisposableEffectResult

internal class CameraCaptureDisposable(
    private val context: Context
) : DisposableEffectResult {
    override fun dispose() {
        runCatching { ProcessCameraProvider.getInstance(context).get().unbindAll() }
    }
}

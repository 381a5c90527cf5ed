package com.dranozo.messenger.stub

import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.UseCase
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.lifecycle.LifecycleOwner
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Stands for the device's camera under Robolectric, which has no camera hardware: binding use
 * cases to a lens succeeds without opening anything. (Needs androidx.camera.lifecycle instrumented.)
 */
@Implements(ProcessCameraProvider::class)
class CameraProviderStandIn {
    @Implementation
    fun bindToLifecycle(lifecycleOwner: LifecycleOwner, cameraSelector: CameraSelector, vararg useCases: UseCase?): Camera? = null

    @Implementation
    fun unbindAll() = Unit
}

/**
 * Stands for the camera's still capture: the "sensor" sees an even grey 640x480 frame, which is
 * written as a JPEG to the requested file before the callback runs on the caller's executor.
 * (Needs androidx.camera.core instrumented.)
 */
@Implements(ImageCapture::class)
class ImageCaptureStandIn {
    @Implementation
    fun takePicture(options: ImageCapture.OutputFileOptions, executor: Executor, callback: ImageCapture.OnImageSavedCallback) {
        val file = requireNotNull(options.file) { "Снимок пишется только в файл" }
        val frame = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GRAY) }
        file.outputStream().use { frame.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        executor.execute { callback.onImageSaved(ImageCapture.OutputFileResults(Uri.fromFile(file))) }
    }
}

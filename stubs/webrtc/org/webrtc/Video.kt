// Stand-in for the WebRTC engine (org.webrtc), whose native library can't run here: EGL context,
// renderer view and camera capture. There is no GPU or camera in this host, so nothing is drawn or
// captured; the objects only keep the state the app sets on them.
package org.webrtc

import android.content.Context
import android.view.SurfaceView

class EglBase private constructor() {
    interface Context

    val eglBaseContext: Context = object : Context {}

    fun release() {}

    companion object {
        @JvmStatic
        fun create(): EglBase = EglBase()
    }
}

object RendererCommon {
    enum class ScalingType { SCALE_ASPECT_FIT, SCALE_ASPECT_FILL, SCALE_ASPECT_BALANCED }

    interface RendererEvents
}

/** The view a video track is drawn into. */
class SurfaceViewRenderer(context: Context) : SurfaceView(context), VideoSink {
    private var mirror = false
    private var scaling = RendererCommon.ScalingType.SCALE_ASPECT_BALANCED

    fun init(sharedContext: EglBase.Context?, rendererEvents: RendererCommon.RendererEvents?) {}
    fun setMirror(mirror: Boolean) {
        this.mirror = mirror
    }
    fun setScalingType(scalingType: RendererCommon.ScalingType) {
        scaling = scalingType
    }
    fun release() {}
}

interface CapturerObserver {
    fun onCapturerStarted(success: Boolean)
    fun onCapturerStopped()
}

class SurfaceTextureHelper private constructor() {
    fun dispose() {}

    companion object {
        @JvmStatic
        fun create(threadName: String, sharedContext: EglBase.Context?): SurfaceTextureHelper = SurfaceTextureHelper()
    }
}

/** Lists cameras; this host has none, so the app sends a video track without frames. */
class Camera2Enumerator(context: Context) {
    val deviceNames: Array<String> = emptyArray()

    fun isFrontFacing(deviceName: String): Boolean = false
    fun createCapturer(deviceName: String, eventsHandler: Any?): CameraVideoCapturer = CameraVideoCapturer()
}

class CameraVideoCapturer internal constructor() {
    private var observer: CapturerObserver? = null

    fun initialize(helper: SurfaceTextureHelper, context: Context, capturerObserver: CapturerObserver) {
        observer = capturerObserver
    }
    fun startCapture(width: Int, height: Int, framerate: Int) {
        observer?.onCapturerStarted(true)
    }
    fun stopCapture() {
        observer?.onCapturerStopped()
    }
    fun dispose() {}
}

package com.dranozo.messenger.call

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoTrack

@Composable
fun VideoViewDisposable(
    track: VideoTrack?,
    modifier: Modifier = Modifier,
    mirror: Boolean = false,
) {
    val context = LocalContext.current
    // The renderer is created and initialised once and kept across recompositions, so mirror is
    // read only on first composition.
    val view = remember {
        SurfaceViewRenderer(context).apply {
            init(null, null)
            setMirror(mirror)
        }
    }

    AndroidView(
        factory = { view },
        modifier = modifier,
    )

    // The renderer lives as long as this composable, so it is released only when it leaves the
    // screen; declared first, this effect is disposed after the track's.
    DisposableEffect(view) { onDispose { view.release() } }

    // The effect re-runs whenever track changes, and onDispose detaches the renderer from the
    // previous track. A null track leaves it without a sink.
    DisposableEffect(track, view) {
        track?.addSink(view)
        onDispose {
            // Отвязываем рендерер от трека
            track?.removeSink(view)
        }
    }
}

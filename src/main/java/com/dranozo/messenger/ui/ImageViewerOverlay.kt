/*
 * Shows a chat's photos full-screen. openChatGallery builds the url list from the loaded messages
 * and stores an ImageViewer in the shared state, and ImageViewerOverlay shows a dialog whenever
 * that state is non-null. Every way out of the viewer, whether the dismiss request or the close
 * button, writes null back to the same state, so the dialog goes away on the next composition.
 */
package com.dranozo.messenger.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.dranozo.messenger.api.Message
import kotlinx.coroutines.launch

/**
 * Opens the viewer on [url] with every image of the loaded messages, in chat order, so paging walks
 * through the chat's photos. An url that is not among them is shown alone.
 */
internal fun openChatGallery(messages: List<Message>, viewer: MutableState<ImageViewer?>, url: String) {
    // Deleted image messages are skipped, and distinct keeps only the first copy of a repeated
    // url. Example: A is an image with [u1, u2], B is a deleted image with [u3], C is text and D
    // is an image with [u1]; the result is [u1, u2].
    val urls = messages.filter { it.kind == "image" && !it.deleted }.flatMap { m -> m.images.map { it.absoluteUrl } }.distinct()
    // With the fallback, indexOf always finds url. It is 0 for a one-item list and never -1.
    val list = if (url in urls) urls else listOf(url)
    viewer.value = ImageViewer(list, list.indexOf(url))
}

/** Full-screen pager over [viewer]'s images with close and save to gallery; nothing while it is null. */
@Composable
fun ImageViewerOverlay(viewer: MutableState<ImageViewer?>) {
    // While the state is null, no dialog is composed. Reading the state here means that a later
    // write to it recomposes this overlay.
    val current = viewer.value ?: return
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // This flag is shared by every page. It is set true on tap and passed to saveImageAndNotify,
    // and the save button stays disabled while it is true.
    val saving = remember { mutableStateOf(false) }
    // Turning off the platform default width lets the black box fill the whole screen instead of a
    // dialog-sized window.
    Dialog(onDismissRequest = { viewer.value = null }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        // A new gallery starts a new pager at its own index.
        key(current) {
            // The page count lambda reads the current gallery's size. Because of the key above,
            // the initial page applies to each newly opened gallery.
            val pager = rememberPagerState(initialPage = current.index) { current.urls.size }
            Box(Modifier.fillMaxSize().background(Color.Black)) {
                HorizontalPager(pager, Modifier.fillMaxSize()) { i -> ChatScreenPageImage(current, i) }
                Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    IconButton(onClick = { viewer.value = null }, content = `ComposableSingletons$ChatScreenKt`.lambda_26.ui)
                    // The counter is 1-based: page 0 of three urls shows "1 / 3".
                    Text("${pager.currentPage + 1} / ${current.urls.size}", color = Color.White, modifier = Modifier.weight(1f))
                    // The url to save is taken from the page shown at the moment of the tap, not
                    // from the page the viewer was opened on.
                    IconButton(
                        onClick = {
                            saving.value = true
                            scope.launch { saveImageAndNotify(context, current.urls[pager.currentPage], saving) }
                        },
                        enabled = !saving.value,
                    ) { ChatScreenDownloadIcon(saving) }
                }
            }
        }
    }
}

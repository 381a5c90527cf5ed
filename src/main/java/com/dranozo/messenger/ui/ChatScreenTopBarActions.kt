/*
 * Draws the action buttons of the chat top bar from the shared searching state and the optional
 * chat. Outside search mode it shows a button that turns search on. When the chat has a peer, it
 * also shows two buttons that launch startVoiceCall and startVideoCall in scope with that peer's
 * id.
 */
package com.dranozo.messenger.ui

import android.content.Context
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.dranozo.messenger.api.Chat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ChatScreenTopBarActions(
    private val searching: MutableState<Boolean>,
    private val chat: Chat?,
    private val scope: CoroutineScope,
    private val context: Context,
) {
    @Composable
    operator fun invoke() {
        // This button is shown only when search is off. Its click sets searching, so every button
        // in this method is hidden on the next recomposition.
        if (!searching.value) {
            IconButton(
                onClick = { searching.value = true },
                content = `ComposableSingletons$ChatScreenKt`.lambda_3.ui
            )
        }
        // The peer action is only offered outside search mode and for chats with a peer.
        if (!searching.value && chat?.peer != null) {
            // The peer id is read when the button is clicked, and then the call starts in a
            // coroutine.
            IconButton(
                onClick = {
                    val id = chat.peer.id
                    scope.launch { startVoiceCall(context, id) }
                },
                content = `ComposableSingletons$ChatScreenKt`.lambda_4.ui
            )
            // The same peer can also be called with video.
            IconButton(
                onClick = {
                    val id = chat.peer.id
                    scope.launch { startVideoCall(context, id) }
                },
            ) { Icon(Icons.Default.Videocam, "Видеозвонок") }
        }
    }
}

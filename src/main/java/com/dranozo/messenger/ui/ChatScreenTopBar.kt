/*
 * Builds the chat screen's Material 3 top app bar from state that the caller owns. The title, the
 * back icon and the actions each get the shared searching state, and the title and back icon also
 * get searchQuery, so a change made in one slot redraws the others. The instance only keeps its
 * arguments, and calling invoke inside a composition draws the bar.
 */
package com.dranozo.messenger.ui

import android.content.Context
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.dranozo.messenger.api.Chat
import kotlinx.coroutines.CoroutineScope

internal class ChatScreenTopBar(
    private val searchQuery: MutableState<String>,
    private val searching: MutableState<Boolean>,
    private val chat: Chat?,
    private val onOpenProfile: (Int) -> Unit,
    private val peerOnline: Boolean,
    private val peerTyping: Boolean,
    private val onBack: () -> Unit,
    private val scope: CoroutineScope,
    private val context: Context,
) {
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    operator fun invoke() {
        // The container color is the current theme's surface color.
        val colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.surface)
        // The actions slot creates a new ChatScreenTopBarActions on every recomposition and calls
        // it at once.
        TopAppBar(
            title = { ChatTopBarTitle(searchQuery, searching, chat, onOpenProfile, peerOnline, peerTyping) },
            navigationIcon = { ChatTopBarNavigationIcon(searching, searchQuery, onBack) },
            actions = { ChatScreenTopBarActions(searching, chat, scope, context)() },
            colors = colors
        )
    }
}

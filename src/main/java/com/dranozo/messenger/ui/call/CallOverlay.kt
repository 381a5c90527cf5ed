package com.dranozo.messenger.ui.call

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.dranozo.messenger.call.CallManager
import com.dranozo.messenger.call.CallScreen
import com.dranozo.messenger.call.CallState

/**
 * The call screen over the app (MainActivity shows it in a full-screen dialog). When the call
 * screen dismisses itself the call is only minimised: ending it is the buttons' job.
 */
@Composable
fun CallOverlay(onMinimize: () -> Unit) {
    val state by CallManager.state.collectAsState()
    Box(Modifier.fillMaxSize()) {
        CallScreen(onDismiss = onMinimize)
        // Only a call in progress can be put aside; a ringing one waits for an answer.
        if (state is CallState.Active) {
            IconButton(
                onClick = onMinimize,
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .statusBarsPadding()
                    .padding(8.dp),
            ) {
                Icon(Icons.Filled.KeyboardArrowDown, contentDescription = "Свернуть", tint = Color.White)
            }
        }
    }
}

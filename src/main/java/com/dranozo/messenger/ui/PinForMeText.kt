/*
 * Picks a row label from the message's pinnedForMe flag.
 */
package com.dranozo.messenger.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.dranozo.messenger.api.Message

@Composable
internal fun RowScope.pinForMeText(target: Message) {
    // This is the same flag that togglePinForMe branches on.
    Text(if (target.pinnedForMe) "У себя" else "Только у себя")
}

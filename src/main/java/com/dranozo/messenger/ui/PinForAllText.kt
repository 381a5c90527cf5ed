/*
 * Picks a row label from the message's pinnedForAll flag.
 */
package com.dranozo.messenger.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.dranozo.messenger.api.Message

@Composable
internal fun RowScope.pinForAllText(target: Message) {
    // This is the same flag that togglePinForAll branches on.
    Text(if (target.pinnedForAll) "У всех" else "Для обоих")
}

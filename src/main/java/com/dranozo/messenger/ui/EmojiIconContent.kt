/*
 * Draws a 20 dp smiley icon whose tint follows the shared emojiOpen flag.
 */
package com.dranozo.messenger.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.SentimentSatisfied
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class EmojiIconContent(private val emojiOpen: MutableState<Boolean>) {
    @Composable
    fun invoke() {
        // Reading emojiOpen.value here makes Compose redraw the icon when the flag changes. True
        // selects the theme's primary colour, and false keeps the inherited LocalContentColor.
        Icon(
            Icons.Rounded.SentimentSatisfied, "Emoji",
            Modifier.size(20.dp),
            tint = if (emojiOpen.value) MaterialTheme.colorScheme.primary else LocalContentColor.current
        )
    }
}

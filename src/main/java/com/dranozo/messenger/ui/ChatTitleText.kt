/*
 * Shows a chat's title as row text, with a fixed fallback label.
 */
package com.dranozo.messenger.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.dranozo.messenger.api.Chat

@Composable
internal fun RowScope.chatTitleText(chat: Chat) {
    // ifBlank also catches empty or whitespace-only titles.
    Text(chat.title.ifBlank { "Чат" })
}

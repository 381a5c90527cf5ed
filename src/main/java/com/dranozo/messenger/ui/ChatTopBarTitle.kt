/*
 * Draws one of two title layouts, chosen by the searching flag the caller passes in. In search
 * mode the text field writes each edit straight into the caller's query state, and its borders are
 * transparent in every state. Otherwise a clickable row shows the peer's avatar, a title and a
 * one-line status. The status text and its color are both derived from the peerTyping and
 * peerOnline flags.
 */
package com.dranozo.messenger.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dranozo.messenger.api.Chat

// Title of the chat top bar: the search field while searching, otherwise the peer's avatar, name and status.
@Composable
internal fun ChatTopBarTitle(
    searchQueryState: MutableState<String>,
    searchingState: MutableState<Boolean>,
    chat: Chat?,
    onOpenProfile: (Int) -> Unit,
    peerOnline: Boolean,
    peerTyping: Boolean,
) {
    var searchQuery by searchQueryState
    // Only the query is written from this composable; the searching flag is read but never changed
    // here.
    val searching by searchingState
    if (searching) {
        OutlinedTextField(
            value = searchQuery,
            onValueChange = { searchQuery = it },
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text("Поиск") },
            singleLine = true,
            colors = OutlinedTextFieldDefaults.colors(
                focusedBorderColor = Color.Transparent,
                unfocusedBorderColor = Color.Transparent,
                disabledBorderColor = Color.Transparent,
            ),
        )
    } else {
        Row(
            modifier = Modifier.clickable { chat?.peer?.let { onOpenProfile(it.id) } },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A null peer is passed through unchanged, and the avatar also receives the online
            // flag.
            UserAvatar(chat?.peer, 36.dp, peerOnline)
            Spacer(Modifier.width(10.dp))
            Column {
                Text(
                    text = chat?.title?.takeIf { it.isNotBlank() } ?: "Чат",
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    text = if (peerTyping) "печатает…" else formatLastSeen(chat?.peer, peerOnline),
                    fontSize = 12.sp,
                    color = if (peerTyping || peerOnline) {
                        MaterialTheme.colorScheme.primary
                    } else {
                        MaterialTheme.colorScheme.onSurfaceVariant
                    },
                )
            }
        }
    }
}

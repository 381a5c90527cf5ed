/*
 * An icon button whose click either ends an active search by resetting two state holders owned by
 * the caller, or otherwise calls onBack.
 */
package com.dranozo.messenger.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

// Back button of the chat top bar; while searching it leaves search mode and clears the query instead.
@Composable
internal fun ChatTopBarNavigationIcon(
    searchingState: MutableState<Boolean>,
    searchQueryState: MutableState<String>,
    onBack: () -> Unit,
) {
    // These delegates read and write the caller's MutableState objects, so the changes made below
    // recompose whatever else observes them.
    var searching by searchingState
    var searchQuery by searchQueryState
    IconButton(onClick = {
        if (searching) {
            searching = false
            // Clearing the query here means search reopens with an empty field rather than the
            // previous text.
            searchQuery = ""
        } else {
            onBack()
        }
    }) {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
    }
}

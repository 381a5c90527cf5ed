/*
 * Shows the poll create label, or an ellipsis while busy is true; reading the state during
 * composition redraws the label when it changes.
 */
package com.dranozo.messenger.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun RowScope.PollCreateButtonText(busy: MutableState<Boolean>) {
    Text(if (busy.value) "…" else PollStr.create)
}

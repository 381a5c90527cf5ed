/*
 * Shows the restore button label, or an ellipsis while busy is true.
 */
package com.dranozo.messenger.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.E2eRestoreButtonContent(
    busy: MutableState<Boolean>,
) {
    Text(if (busy.value) "…" else "Восстановить")
}

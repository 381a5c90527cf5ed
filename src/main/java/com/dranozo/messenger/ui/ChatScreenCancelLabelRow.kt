package com.dranozo.messenger.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Same text as ChatScreenCancelLabel, so a wording change must be made in both.
 */
internal val ChatScreenCancelLabelRow: @Composable RowScope.() -> Unit = {
    Text("Отмена")
}

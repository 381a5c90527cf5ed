/*
 * Shows one fixed Text; its RowScope receiver fits it to row-shaped content slots.
 */
package com.dranozo.messenger.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val MediaPickerSheetCancelLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Отмена")
}

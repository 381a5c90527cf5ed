/*
 * A single fixed Text declared as an extension on RowScope, so callers must supply a RowScope.
 */
package com.dranozo.messenger.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val MediaPickerSheetSystemPickerLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Системный выбор")
}

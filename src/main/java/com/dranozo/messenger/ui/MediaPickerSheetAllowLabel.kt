/*
 * Fixed Text content with a RowScope receiver, so it runs as row content.
 */
package com.dranozo.messenger.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val MediaPickerSheetAllowLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Разрешить")
}

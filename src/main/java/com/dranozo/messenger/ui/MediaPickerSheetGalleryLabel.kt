/*
 * A no-receiver composable that shows a single fixed Text in any slot.
 */
package com.dranozo.messenger.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val MediaPickerSheetGalleryLabel: @Composable () -> Unit = {
    Text(text = "Галерея")
}

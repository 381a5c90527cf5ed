/*
 * Shows one fixed Text and takes no receiver, unlike the RowScope labels.
 */
package com.dranozo.messenger.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val MediaPickerSheetFilesLabel: @Composable () -> Unit = {
    Text(text = "Файлы")
}

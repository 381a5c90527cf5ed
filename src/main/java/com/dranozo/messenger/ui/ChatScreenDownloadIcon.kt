/*
 * Draws a download indicator driven by a saving flag: a 22 dp white spinner with a 2 dp stroke
 * while saving, otherwise the white Download icon.
 */
package com.dranozo.messenger.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
fun ChatScreenDownloadIcon(saving: MutableState<Boolean>) {
    // Reading saving.value here makes the composable recompose when the flag flips, which swaps
    // the spinner and the icon.
    if (saving.value) {
        CircularProgressIndicator(
            modifier = Modifier.size(22.dp),
            color = Color.White,
            strokeWidth = 2.dp
        )
    } else {
        Icon(Icons.Default.Download, "Скачать", tint = Color.White)
    }
}

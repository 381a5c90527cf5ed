/*
 * Draws the Gallery and Files tabs over one shared state. Each tab shows as selected when the
 * state holds its value, and a click writes that value.
 */
package com.dranozo.messenger.ui

import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
private fun MediaPickerTabs(tab: MutableState<MediaPickerTab>) {
    Tab(
        selected = tab.value == MediaPickerTab.Gallery,
        onClick = { tab.value = MediaPickerTab.Gallery },
        text = { Text("Галерея") }
    )
    Tab(
        selected = tab.value == MediaPickerTab.Files,
        onClick = { tab.value = MediaPickerTab.Files },
        text = { Text("Файлы") }
    )
}

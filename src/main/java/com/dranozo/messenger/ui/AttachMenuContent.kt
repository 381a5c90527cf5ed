/*
 * Renders four attach-menu entries, each tied to one of the four action callbacks. Each entry
 * first sets the shared attachMenu state to false and then runs its own callback.
 */
package com.dranozo.messenger.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.InsertDriveFile
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Holds the four action callbacks and the MutableState flag it shares with its owner. Because
 * invoke writes to that flag, the owner sees the change through Compose state.
 */
internal class AttachMenuContent(
    private val onTakePhoto: () -> Unit,
    private val onPickImage: () -> Unit,
    private val onPickFile: () -> Unit,
    private val onCreatePoll: () -> Unit,
    private val attachMenu: MutableState<Boolean>,
) {
    @Composable
    fun invoke(scope: ColumnScope) {
        // Every item clears attachMenu before calling its callback. The flag is therefore already
        // false when the callback starts, even if that callback throws.
        MessageMenuItem(
            "Камера",
            Icons.Default.PhotoCamera,
            { attachMenu.value = false; onTakePhoto() })
        MessageMenuItem("Фото", Icons.Default.Image, { attachMenu.value = false; onPickImage() })
        MessageMenuItem(
            "Файл",
            Icons.AutoMirrored.Filled.InsertDriveFile,
            { attachMenu.value = false; onPickFile() })
        MessageMenuItem(
            "Опрос",
            Icons.Default.BarChart,
            { attachMenu.value = false; onCreatePoll() })
    }
}

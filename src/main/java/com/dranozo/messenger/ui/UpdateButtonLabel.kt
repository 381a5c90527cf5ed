package com.dranozo.messenger.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private class UpdateButtonLabel(
    private val checking: MutableState<Boolean>,
) {
    @Composable
    fun RowScope.Content() {
        // Reading checking here makes the label follow each change to that state.
        Text(if (checking.value) "Проверяем…" else "Проверить обновление")
    }
}

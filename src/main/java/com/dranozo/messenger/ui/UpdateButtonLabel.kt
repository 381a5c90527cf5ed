/*
 * Supplies the captions for the update buttons. One switches between a checking caption and an
 * idle caption from a boolean state; the other shows either an install caption or the available
 * version name. Reading .value inside the composables makes both labels recompose when the states
 * change.
 */
package com.dranozo.messenger.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.dranozo.messenger.update.AppUpdateInfo

private class CheckButtonLabelContent(
    private val checking: MutableState<Boolean>,
) {
    @Composable
    fun RowScope.Content() {
        Text(if (checking.value) "Проверяем…" else "Проверить обновление")
    }
}

/** Label of the check button in SettingsUpdateActions. */
@Composable
internal fun RowScope.CheckingButtonLabel(checking: MutableState<Boolean>) {
    with(CheckButtonLabelContent(checking)) { Content() }
}

@Composable
internal fun RowScope.UpdateButtonLabel(ready: State<Boolean>, update: State<AppUpdateInfo?>) {
    // The not-ready branch applies !! to update.value, so update must be non-null whenever ready
    // is false.
    Text(
        if (ready.value) {
            "Установить обновление"
        } else {
            "Обновить до ${update.value!!.versionName}"
        },
    )
}

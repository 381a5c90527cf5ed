package com.dranozo.messenger.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import com.dranozo.messenger.update.AppUpdateInfo

@Composable
internal fun RowScope.UpdateButtonLabel(ready: State<Boolean>, update: State<AppUpdateInfo?>) {
    // The !! assumes callers show this only while update is non-null; ready takes precedence.
    Text(
        if (ready.value) {
            "Установить обновление"
        } else {
            "Обновить до ${update.value!!.versionName}"
        },
    )
}

package com.dranozo.messenger.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Chat screen: single file upload button label. */
internal fun FileSendLabel(
    uploading: MutableState<Boolean>,
): @Composable RowScope.() -> Unit = {
    Text(text = if (uploading.value) "Отправка…" else "Отправить")
}

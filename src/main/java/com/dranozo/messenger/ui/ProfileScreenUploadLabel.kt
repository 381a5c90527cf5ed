/*
 * Label for the new-photo button, shown while uploading.value is read.
 */
package com.dranozo.messenger.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class ProfileScreenUploadLabel(
    private val uploading: MutableState<Boolean>,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        // Reading uploading.value subscribes this composable, so it recomposes when an upload
        // starts or ends.
        Text(if (uploading.value) "Загрузка…" else "Новое фото")
    }
}

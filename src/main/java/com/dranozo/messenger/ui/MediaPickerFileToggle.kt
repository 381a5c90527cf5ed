package com.dranozo.messenger.ui

import android.net.Uri
import androidx.compose.runtime.MutableState

internal class MediaPickerFileToggle(
    private val file: PickerMedia,
    private val selected: MutableState<Set<Uri>>
) : Function0<Unit> {
    override fun invoke(): Unit {
        // This is the same toggle as MediaPickerMediaToggle, so keep both arguments in step.
        selected.value = toggleSelection(selected.value, file.uri, 10)
    }
}

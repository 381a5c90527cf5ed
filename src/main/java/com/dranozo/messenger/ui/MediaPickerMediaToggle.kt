package com.dranozo.messenger.ui

import android.net.Uri
import androidx.compose.runtime.MutableState

internal class MediaPickerMediaToggle(
    private val media: PickerMedia,
    private val selected: MutableState<Set<Uri>>
) : Function0<Unit> {
    override fun invoke(): Unit {
        // Keep this 10 equal to the one in MediaPickerGridCell.
        selected.value = toggleSelection(selected.value, media.uri, 10)
    }
}

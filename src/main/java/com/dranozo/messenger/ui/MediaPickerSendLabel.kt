/*
 * Builds the send label from the number of selected items.
 */
package com.dranozo.messenger.ui

import android.net.Uri
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
private fun RowScope.MediaPickerSendLabel(selected: MutableState<Set<Uri>>) {
    // For example, 3 selected gives "Отправить 3", while 0 or 1 gives just "Отправить".
    Text("Отправить${if (selected.value.size > 1) " ${selected.value.size}" else ""}")
}

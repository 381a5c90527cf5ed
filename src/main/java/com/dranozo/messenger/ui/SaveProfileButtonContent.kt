/*
 * Shows the profile save button label, or an ellipsis while profileBusy is true.
 */
package com.dranozo.messenger.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.SaveProfileButtonContent(
    profileBusy: MutableState<Boolean>,
) {
    Text(if (profileBusy.value) "…" else "Сохранить профиль")
}

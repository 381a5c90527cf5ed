/*
 * Back arrow icon button that calls onBack when tapped. The icon has a null contentDescription, so
 * it gives screen readers no label of its own.
 */
package com.dranozo.messenger.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

@Composable
internal fun SettingsBackButtonContent(
    onBack: () -> Unit,
) {
    IconButton(onBack) {
        Icon(Icons.Filled.ArrowBack, contentDescription = null)
    }
}

/*
 * Holds a composable lambda that draws the filled close icon, described for accessibility as
 * "Отменить изменение" ("Cancel edit").
 */
package com.dranozo.messenger.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal val ChatScreenCancelEditIcon = @Composable {
    Icon(Icons.Default.Close, "Отменить изменение")
}

/*
 * Holds a composable lambda that draws the filled call icon, with "Позвонить" ("Call") as its
 * accessibility content description.
 */
package com.dranozo.messenger.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal val ChatScreenCallIcon = @Composable {
    Icon(Icons.Default.Call, "Позвонить")
}

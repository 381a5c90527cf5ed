/*
 * Holds a composable lambda that draws the left-pointing keyboard arrow icon, described for
 * accessibility as "Предыдущее" ("Previous").
 */
package com.dranozo.messenger.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowLeft
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal val ChatScreenPreviousIcon = @Composable {
    Icon(Icons.Default.KeyboardArrowLeft, "Предыдущее")
}

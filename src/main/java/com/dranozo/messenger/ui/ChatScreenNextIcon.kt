/*
 * Holds a composable lambda that draws the right-pointing keyboard arrow icon, described for
 * accessibility as "Следующее" ("Next").
 */
package com.dranozo.messenger.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal val ChatScreenNextIcon = @Composable {
    Icon(Icons.Default.KeyboardArrowRight, "Следующее")
}

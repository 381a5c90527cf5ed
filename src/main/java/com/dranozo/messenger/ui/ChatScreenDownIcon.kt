/*
 * Holds a composable lambda that draws the downward keyboard arrow icon, with "Вниз" ("Down") as
 * its content description.
 */
package com.dranozo.messenger.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal val ChatScreenDownIcon = @Composable {
    Icon(Icons.Default.KeyboardArrowDown, "Вниз")
}

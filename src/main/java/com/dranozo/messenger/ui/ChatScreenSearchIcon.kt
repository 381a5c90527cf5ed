/*
 * Holds a composable lambda that draws the search icon described as "Поиск" ("Search"), naming the
 * Composable annotation fully qualified instead of importing it.
 */
package com.dranozo.messenger.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon

internal val ChatScreenSearchIcon = @androidx.compose.runtime.Composable {
    Icon(Icons.Default.Search, "Поиск")
}

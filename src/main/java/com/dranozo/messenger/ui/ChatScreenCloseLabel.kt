/*
 * Holds a RowScope composable lambda that shows "Закрыть" ("Close"), so it fits row-scoped content
 * slots such as a button's.
 */
package com.dranozo.messenger.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val ChatScreenCloseLabel: @Composable RowScope.() -> Unit = {
    Text("Закрыть")
}

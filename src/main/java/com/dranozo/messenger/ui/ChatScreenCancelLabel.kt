/*
 * Holds a RowScope composable lambda that shows the Russian text "Отмена" ("Cancel"), so it fits
 * row-scoped content slots such as a button's.
 */
package com.dranozo.messenger.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val ChatScreenCancelLabel: @Composable RowScope.() -> Unit = {
    Text("Отмена")
}

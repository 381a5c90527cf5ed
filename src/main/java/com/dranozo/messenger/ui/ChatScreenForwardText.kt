/*
 * Holds a composable lambda that draws the fixed Russian label "Переслать" ("Forward").
 */
package com.dranozo.messenger.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val ChatScreenForwardText = @Composable {
    Text("Переслать")
}

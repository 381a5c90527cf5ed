/*
 * Holds a composable lambda that draws the fixed Russian label "О сообщении" ("About message").
 */
package com.dranozo.messenger.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val ChatScreenAboutMessageText = @Composable {
    Text("О сообщении")
}

/*
 * Holds a composable lambda that draws the fixed Russian question "Отправить файл?" ("Send
 * file?").
 */
package com.dranozo.messenger.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val ChatScreenSendFileText = @Composable {
    Text("Отправить файл?")
}

package com.dranozo.messenger.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

/**
 * The 0.85 alpha mutes Cancel beside the bold Done label.
 */
internal val avatarCropLambda1: @Composable RowScope.() -> Unit =
    { Text("Отмена", color = Color.White.copy(alpha = 0.85f)) }

/**
 * This is the same opaque accent colour that Done uses on the camera screen.
 */
internal val avatarCropLambda2: @Composable RowScope.() -> Unit =
    { Text("Готово", color = Color(0xFF3BB4D4), fontWeight = FontWeight.Bold) }

internal val avatarCropLambda3: @Composable RowScope.() -> Unit =
    { Text("Установить фото", fontWeight = FontWeight.Bold) }

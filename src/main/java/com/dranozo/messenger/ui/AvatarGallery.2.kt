package com.dranozo.messenger.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal val avatarGalleryLambda1: @Composable RowScope.() -> Unit = { Text("Загрузить фото") }

internal val avatarGalleryLambda2: @Composable RowScope.() -> Unit =
    { Text("Удалить") }

internal val avatarGalleryLambda3: @Composable RowScope.() -> Unit = { Text("Новое фото") }

/**
 * With no RowScope receiver this suits an icon-only slot, and the description is its only
 * accessible label.
 */
internal val avatarGalleryLambda4: @Composable () -> Unit = {
    Icon(Icons.Default.Close, contentDescription = "Закрыть", tint = Color.White)
}

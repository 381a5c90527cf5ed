package com.dranozo.messenger.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.graphics.Color

/**
 * composableLambdaInstance calls a RowScope block through a checked three-parameter cast, which a
 * compiled composable lambda fails (it answers to two parameters first), so RowScope pieces are
 * handed over as plain functions of (scope, composer, changed).
 */
internal fun rowPiece(piece: @Composable RowScope.() -> Unit): Any = { scope: RowScope, composer: Composer, changed: Int ->
    uncheckedCast<(RowScope, Composer, Int) -> Any?>(piece)(scope, composer, changed)
}

// Fixed composable pieces of the chat screen that `ComposableSingletons$ChatScreenKt` builds its
// shared instances from; the others sit in files of their own.

internal val ChatScreenPinnedIcon: @Composable () -> Unit = {
    Icon(Icons.Default.PushPin, "Закреплено")
}

internal val ChatScreenAttachIcon: @Composable () -> Unit = {
    Icon(Icons.Default.AttachFile, "Прикрепить")
}

// RowScope labels of the delete dialog and of the voice-note bar.
internal val ChatScreenDeleteForMeLabel: Any = rowPiece { Text("Удалить у меня") }

internal val ChatScreenSendIcon: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.Send, "Отправить")
}

internal val ChatScreenMicIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Mic, "Голосовое сообщение")
}

internal val ChatScreenDeleteMessageText: @Composable () -> Unit = {
    Text("Удалить сообщение?")
}

internal val ChatScreenDeleteLabel: Any = rowPiece { Text("Удалить") }

internal val ChatScreenSendLabel: Any = rowPiece { Text("Отправить") }

internal val ChatScreenPinMessageText: @Composable () -> Unit = {
    Text("Закрепить сообщение")
}

internal val ChatScreenSendPhotoText: @Composable () -> Unit = {
    Text("Отправить фото?")
}

// The image viewer sits on black, so its close glyph is white.
internal val ChatScreenViewerCloseIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Close, "Закрыть", tint = Color.White)
}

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
private fun rowPiece(piece: @Composable RowScope.() -> Unit): Any = { scope: RowScope, composer: Composer, changed: Int ->
    uncheckedCast<(RowScope, Composer, Int) -> Any?>(piece)(scope, composer, changed)
}

// The fixed composable pieces of the chat screen that `ComposableSingletons$ChatScreenKt` builds
// its shared instances from; the ones cut out as their own files are named here by their number.

internal val ChatScreenLambda1: Any = ChatScreenDownIcon
internal val ChatScreenLambda12: Any = ChatScreenPreviousIcon
internal val ChatScreenLambda20: Any = ChatScreenSearchIcon
internal val ChatScreenLambda21: Any = ChatScreenCallIcon
internal val ChatScreenLambda22: Any = ChatScreenNextIcon

internal val ChatScreenLambda23: @Composable () -> Unit = {
    Icon(Icons.Default.PushPin, "Закреплено")
}

internal val ChatScreenLambda24: Any = ChatScreenCancelReplyIcon
internal val ChatScreenLambda25: Any = ChatScreenCancelEditIcon

internal val ChatScreenLambda26: @Composable () -> Unit = {
    Icon(Icons.Default.AttachFile, "Прикрепить")
}

// RowScope labels of the delete dialog and of the voice-note bar.
internal val ChatScreenLambda2: Any = rowPiece { Text("Удалить у меня") }

internal val ChatScreenLambda3: Any = rowPiece(ChatScreenCancelLabel)

internal val ChatScreenLambda4: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.Send, "Отправить")
}

internal val ChatScreenLambda5: Any = rowPiece(ChatScreenCancelLabelRow)
internal val ChatScreenLambda6: Any = rowPiece(ChatScreenCloseLabel)

internal val ChatScreenLambda7: @Composable () -> Unit = {
    Icon(Icons.Default.Mic, "Голосовое сообщение")
}

internal val ChatScreenLambda8: Any = rowPiece(ChatScreenCloseLabelRow)

internal val ChatScreenLambda9: @Composable () -> Unit = {
    Text("Удалить сообщение?")
}

internal val ChatScreenLambda10: Any = rowPiece { Text("Удалить") }

internal val ChatScreenLambda11: Any = rowPiece { Text("Отправить") }

// The file and photo confirmations share this label.
internal val ChatScreenLambda13: Any = rowPiece { Text("Отмена") }

internal val ChatScreenLambda14: @Composable () -> Unit = {
    Text("Закрепить сообщение")
}

internal val ChatScreenLambda15: Any = ChatScreenResendText
internal val ChatScreenLambda16: Any = ChatScreenAboutMessageText
internal val ChatScreenLambda17: Any = ChatScreenSendFileText

internal val ChatScreenLambda18: @Composable () -> Unit = {
    Text("Отправить фото?")
}

// The image viewer sits on black, so its close glyph is white.
internal val ChatScreenLambda19: @Composable () -> Unit = {
    Icon(Icons.Default.Close, "Закрыть", tint = Color.White)
}

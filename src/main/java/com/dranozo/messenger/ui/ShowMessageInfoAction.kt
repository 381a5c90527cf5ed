/*
 * Click handler that fetches info on the given message from Api and writes the sent time and
 * reader list into infoText.
 */
package com.dranozo.messenger.ui

import androidx.compose.runtime.MutableState
import com.dranozo.messenger.api.Api
import com.dranozo.messenger.api.Message
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ShowMessageInfoAction(
    private val scope: CoroutineScope,
    private val message: Message,
    private val infoText: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // Any exception from messageInfo lands in onFailure, which stores its message text,
            // possibly null.
            runCatching { Api.messageInfo(message.id) }
                .onSuccess { info ->
                    val readers = info.readBy.joinToString(", ", transform = ReaderMention).ifBlank { "ещё никто" }
                    setInfoText(
                        infoText,
                        "Отправлено: ${formatDayLabel(info.message.createdAt)} ${formatTime(info.message.createdAt)}\n" +
                            "Прочитано: $readers",
                    )
                }
                .onFailure { setInfoText(infoText, it.message) }
        }
    }
}

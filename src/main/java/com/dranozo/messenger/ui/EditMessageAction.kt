/*
 * Click handler that switches the composer into editing the given message.
 */
package com.dranozo.messenger.ui

import androidx.compose.runtime.MutableState
import com.dranozo.messenger.api.Message

/** Редактирование текста (сбрасываем ответ, кладём тело в черновик). */
internal class EditMessageAction(
    private val message: Message,
    private val replyTo: MutableState<Message?>,
    private val editMode: MutableState<Message?>,
    private val draft: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // Reply is cleared before edit mode is set, so this action never leaves both set at once.
        setReplyTo(replyTo, null)
        setEditMode(editMode, message)
        setDraft(draft, message.body)
    }
}

/*
 * Click handler that turns the composer into a reply to the given message.
 */
package com.dranozo.messenger.ui

import androidx.compose.runtime.MutableState
import com.dranozo.messenger.api.Message

/** Ответ на сообщение (выходя из режима редактирования). */
internal class ReplyToMessageAction(
    private val message: Message,
    private val editMode: MutableState<Message?>,
    private val replyTo: MutableState<Message?>,
) : () -> Unit {
    override fun invoke() {
        // Mirrors EditMessageAction: the other mode is cleared before this one is set.
        setEditMode(editMode, null)
        setReplyTo(replyTo, message)
    }
}

/*
 * Click handler that records the given message as deleteTarget; it only sets that state and
 * deletes nothing itself.
 */
package com.dranozo.messenger.ui

import androidx.compose.runtime.MutableState
import com.dranozo.messenger.api.Message

internal class DeleteMessageAction(
    private val message: Message,
    private val deleteTarget: MutableState<Message?>,
) : () -> Unit {
    override fun invoke() {
        setDeleteTarget(deleteTarget, message)
    }
}

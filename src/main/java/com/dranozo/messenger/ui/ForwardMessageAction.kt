/*
 * Click handler that records the given message as forwardTarget; it only sets that state and sends
 * nothing itself.
 */
package com.dranozo.messenger.ui

import androidx.compose.runtime.MutableState
import com.dranozo.messenger.api.Message

internal class ForwardMessageAction(
    private val message: Message,
    private val forwardTarget: MutableState<Message?>,
) : () -> Unit {
    override fun invoke() {
        setForwardTarget(forwardTarget, message)
    }
}

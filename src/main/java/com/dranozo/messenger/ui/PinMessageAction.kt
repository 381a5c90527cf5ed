/*
 * Click handler that records the given message as pinTarget; it only sets that state.
 */
package com.dranozo.messenger.ui

import androidx.compose.runtime.MutableState
import com.dranozo.messenger.api.Message

internal class PinMessageAction(
    private val message: Message,
    private val pinTarget: MutableState<Message?>,
) : () -> Unit {
    override fun invoke() {
        setPinTarget(pinTarget, message)
    }
}

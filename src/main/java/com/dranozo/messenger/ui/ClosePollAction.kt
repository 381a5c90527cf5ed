/*
 * Click handler that asks Store to close the poll attached to the given message.
 */
package com.dranozo.messenger.ui

import com.dranozo.messenger.api.Message
import com.dranozo.messenger.data.Store
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ClosePollAction(
    private val scope: CoroutineScope,
    private val message: Message,
) : () -> Unit {
    override fun invoke() {
        // Launched in the given scope so invoke returns without waiting for Store.
        scope.launch {
            Store.closePoll(message.id)
        }
    }
}

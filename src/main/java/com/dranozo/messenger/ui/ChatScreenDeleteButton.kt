/*
 * Shows a text button that, when clicked, clears the pending delete-target state at once and
 * launches deleteMessageForAll with the target's id in the given scope, without waiting for it.
 */
package com.dranozo.messenger.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.dranozo.messenger.api.Message
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun ChatScreenDeleteButton(
	target: Message,
	scope: CoroutineScope,
	deleteTargetState: MutableState<Message?>
) {
	TextButton(
		onClick = {
			val msgId = target.id
			deleteTargetState.value = null
			scope.launch {
				deleteMessageForAll(msgId)
			}
		}
	) { Text("Удалить") }
}

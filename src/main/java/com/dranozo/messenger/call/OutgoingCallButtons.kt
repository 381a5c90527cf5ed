/*
 * Shows the single cancel button for an outgoing call, which ends it in the given scope with
 * reason "cancelled".
 */
package com.dranozo.messenger.call

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun OutgoingCallButtons(scope: CoroutineScope) {
    // Only the reason string distinguishes cancelling from rejecting or hanging up.
    CallAction(
        icon = Icons.Default.CallEnd,
        label = "Отмена",
        bg = EndRed,
        size = 72.dp,
        onClick = { scope.launch { CallManager.endCall("cancelled") } },
    )
}

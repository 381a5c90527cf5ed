/*
 * Lays out the incoming-call pair of reject and answer buttons, each launching its CallManager
 * call in the given scope.
 */
package com.dranozo.messenger.call

import android.content.Context
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun IncomingCallButtons(
    scope: CoroutineScope,
    context: Context,
    state: CallState.Incoming,
) {
    // Reject ends the call with reason "rejected", the same endCall used for hang-up and cancel.
    CallAction(
        icon = Icons.Default.CallEnd,
        label = "Отклонить",
        bg = EndRed,
        onClick = { scope.launch { CallManager.endCall("rejected") } },
    )
    Spacer(Modifier.width(36.dp))
    // Answer is larger at 78 dp and needs the context and this call's id, both captured when the
    // button is composed.
    CallAction(
        icon = Icons.Default.Call,
        label = "Ответить",
        bg = AcceptGreen,
        size = 78.dp,
        onClick = { scope.launch { CallManager.answerCall(context, state.callId) } },
    )
}

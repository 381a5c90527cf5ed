/*
 * After 12 seconds, ends a caller's Active call as connection_lost if peerConnection still has no
 * remote description, which means no answer arrived.
 */
package com.dranozo.messenger.call

import android.util.Log
import kotlinx.coroutines.delay

internal suspend fun awaitRemoteAnswer() {
    delay(12000)
    val s = CallManager._state.value
    if (s is CallState.Active && s.isCaller) {
        if (CallManager.peerConnection?.remoteDescription == null) {
            Log.w("CallManager", "no remote answer timeout")
            CallManager.endCallLocal("connection_lost", true)
        }
    }
}

/*
 * After 60 seconds, ends a call that is still ringing (Outgoing or Incoming) with the given
 * reason.
 */
package com.dranozo.messenger.call

import kotlinx.coroutines.delay

internal suspend fun awaitRingTimeout(reason: String) {
    delay(60_000)
    val s = CallManager._state.value
    if (s is CallState.Outgoing || s is CallState.Incoming) {
        CallManager.endCallLocal(reason, true)
    }
}

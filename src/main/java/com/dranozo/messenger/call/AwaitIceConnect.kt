/*
 * Waits 20 seconds, then ends the call as connection_lost if it is still Active but connecting.
 */
package com.dranozo.messenger.call

import android.util.Log
import kotlinx.coroutines.delay

internal suspend fun awaitIceConnect() {
    delay(20000)
    val s = CallManager._state.value
    if (s is CallState.Active && s.connecting) {
        Log.w("CallManager", "ICE connect timeout")
        CallManager.endCallLocal("connection_lost", true)
    }
}

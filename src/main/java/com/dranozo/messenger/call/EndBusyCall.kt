/*
 * Asks the backend to end a call with reason busy, ignoring any error.
 */
package com.dranozo.messenger.call

import com.dranozo.messenger.api.Api

internal suspend fun endBusyCall(callId: Int) {
    runCatching { Api.endCall(callId, "busy") }
}

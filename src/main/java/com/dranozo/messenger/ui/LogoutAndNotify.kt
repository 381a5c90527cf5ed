/*
 * Logs out, then calls onLoggedOut; if logout throws, the callback never runs.
 */
package com.dranozo.messenger.ui

import com.dranozo.messenger.api.Api

internal suspend fun LogoutAndNotify(onLoggedOut: () -> Unit) {
    Api.logout()
    onLoggedOut()
}

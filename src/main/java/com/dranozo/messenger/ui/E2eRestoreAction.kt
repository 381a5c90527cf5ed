/*
 * Restores E2E keys using the password currently held in state, and reports back through a
 * callback and state holders. Success records that password as the session hint, lowers the global
 * needs-password flag and calls onRestored.
 */
package com.dranozo.messenger.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.dranozo.messenger.api.Session
import com.dranozo.messenger.crypto.E2E
import com.dranozo.messenger.data.Store

internal class E2eRestoreAction(
    private val context: Context,
    private val password: MutableState<String>,
    private val onRestored: () -> Unit,
    private val error: MutableState<String>,
    private val busy: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
            runCatching { E2E.ensureReady(context, password.value) }
                .onSuccess {
                    Session.passwordHint = password.value
                    Store.needsE2ePassword.value = false
                    onRestored()
                }
                .onFailure {
                    error.value = it.message ?: "Не удалось восстановить ключи"
                    // busy is reset only on failure, and success leaves it as it is.
                    busy.value = false
                }
    }
}

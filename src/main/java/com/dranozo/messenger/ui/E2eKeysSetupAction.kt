/*
 * Runs E2E key setup with a fixed password and writes the outcome into caller-owned Compose state.
 * Success stores the password as the session hint, lowers the global needs-password flag and
 * empties the input field.
 */
package com.dranozo.messenger.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.dranozo.messenger.api.Session
import com.dranozo.messenger.crypto.E2E
import com.dranozo.messenger.data.Store

internal class E2eKeysSetupAction(
    private val context: Context,
    private val pass: String,
    private val e2eStatus: MutableState<String>,
    private val status: MutableState<String>,
    private val e2ePassword: MutableState<String>,
) {
    suspend operator fun invoke() {
            runCatching { E2E.ensureReady(context, pass) }
                .onSuccess {
                    Session.passwordHint = pass
                    Store.needsE2ePassword.value = false
                    e2eStatus.value = "Ключи готовы"
                    status.value = "Ключи обновлены"
                    e2ePassword.value = ""
                }
                .onFailure {
                    // Failure leaves e2eStatus and the password field untouched, so the user can
                    // retry.
                    status.value =
                        it.message ?: "Не удалось настроить ключи защиты"
                }
    }
}

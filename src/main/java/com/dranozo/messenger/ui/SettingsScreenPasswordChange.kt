package com.dranozo.messenger.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.dranozo.messenger.api.Api
import com.dranozo.messenger.crypto.E2E

/**
 * The server change runs first, and the re-wrap needs both the old and new passwords, so the
 * fields are cleared only after it.
 */
internal suspend fun changePasswordAndRewrap(currentPassword: MutableState<String>, newPassword: MutableState<String>, context: Context, status: MutableState<String>) {
    try {
        Api.changePassword(currentPassword.value, newPassword.value)
        // A failed re-wrap of the key backup does not undo the password change, but it is shown:
        // the backup still opens only with the old password. Without a backup there is none to do.
        val rewrap = runCatching { if (Api.keyBackupStatus()) E2E.rewrapBackup(context, currentPassword.value, newPassword.value) }
        // If changePassword throws, the fields keep their values and status shows the exception
        // message or the fallback text.
        currentPassword.value = ""; newPassword.value = ""
        status.value = rewrap.exceptionOrNull()?.let { "Пароль изменён, но бэкап ключей не перешифрован: ${it.message}" } ?: "Пароль изменён"
    } catch (e: Throwable) { status.value = e.message ?: "Не удалось сменить пароль" }
}

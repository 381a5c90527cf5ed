/*
 * Renders the key-restore part of the settings screen from state objects the caller owns, so
 * status and typed text stay shared with the rest of the screen. The button picks a password, then
 * either launches restoreE2eBackup in the caller's scope or sets showE2eRestore when no password
 * is available.
 */
package com.dranozo.messenger.ui

import android.content.Context
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dranozo.messenger.api.Session
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// The end-to-end section: restoring the key backup with the account password.

internal class SettingsScreenE2eSection(
    private val e2eStatus: MutableState<String>,
    private val e2ePassword: MutableState<String>,
    private val scope: CoroutineScope,
    private val currentPassword: MutableState<String>,
    private val showE2eRestore: MutableState<Boolean>,
    private val context: Context,
    private val status: MutableState<String>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
            // Reading e2eStatus.value here makes this text recompose whenever restore code writes
            // a new status.
            Text(e2eStatus.value, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
            Spacer(Modifier.height(10.dp))
            Text("Чтобы восстановить ключи после смены сайта, введите пароль аккаунта (тот же, что при входе) и нажмите кнопку.", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
            Spacer(Modifier.height(8.dp))
            // Each keystroke writes e2ePassword, and the button reads that value only at click
            // time.
            OutlinedTextField(e2ePassword.value, { e2ePassword.value = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Пароль (его же используете при входе)") }, visualTransformation = PasswordVisualTransformation(), singleLine = true)
            Spacer(Modifier.height(10.dp))
            // Example: no hint, a blank typed field and "abc" in the current-password field give
            // pw "abc" and launch a restore. If all three are blank, pw is null and showE2eRestore
            // is set. A hint that is non-null but blank wins the elvis and also ends in the
            // prompt.
            OutlinedButton(
                onClick = {
                    // Prefer the remembered password, then the typed one, then the current-password field.
                    val pw = Session.passwordHint ?: e2ePassword.value.ifBlank { currentPassword.value }.ifBlank { null }
                    if (!pw.isNullOrBlank()) scope.launch { restoreE2eBackup(context, pw, e2eStatus, status, e2ePassword) }
                    else showE2eRestore.value = true
                },
                modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp),
            ) { Text("Восстановить ключи") }
    }
}

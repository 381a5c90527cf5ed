/*
 * Lets the user change the account password with two masked fields bound to caller-owned states
 * and a button that launches changePasswordAndRewrap in the caller's scope. That call changes the
 * password through Api. If a key backup exists, it re-wraps the backup while the old password is
 * still in currentPassword. It then clears both fields and writes the outcome to status, reporting
 * a re-wrap failure without undoing the password change.
 */
package com.dranozo.messenger.ui

import android.content.Context
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// The password-change section: change the password and re-wrap the key backup under the new password.

internal class SettingsScreenPasswordSection(
    private val currentPassword: MutableState<String>,
    private val newPassword: MutableState<String>,
    private val scope: CoroutineScope,
    private val context: Context,
    private val status: MutableState<String>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
            OutlinedTextField(currentPassword.value, { currentPassword.value = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Текущий пароль") }, visualTransformation = PasswordVisualTransformation(), singleLine = true)
            Spacer(Modifier.height(8.dp))
            OutlinedTextField(newPassword.value, { newPassword.value = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Новый пароль (6+)") }, visualTransformation = PasswordVisualTransformation(), singleLine = true)
            Spacer(Modifier.height(10.dp))
            // Passes the State objects rather than their values, so the suspend call reads them
            // when it runs and can clear them after a successful change. If the change fails, the
            // fields keep their text.
            OutlinedButton(
                onClick = { scope.launch { changePasswordAndRewrap(currentPassword, newPassword, context, status) } },
                modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp),
            ) { Text("Сменить пароль") }
    }
}

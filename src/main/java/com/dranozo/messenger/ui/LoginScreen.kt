/*
 * Shows one form that either logs in or registers with an invite, switched by the register flag.
 * submit runs the matching Api call in the screen's coroutine scope. On success it stores the
 * password in Session.passwordHint and then calls onLoggedIn; on failure it shows the exception's
 * message. While a request runs, busy disables both the submit button and the mode toggle, and the
 * submit button shows a spinner.
 */
package com.dranozo.messenger.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dranozo.messenger.R
import com.dranozo.messenger.api.Api
import com.dranozo.messenger.api.Session
import kotlinx.coroutines.launch

/**
 * Login, or registration with an invite code. The field labels are the shared instances in
 * `ComposableSingletons$LoginScreenKt`; every other slot here reads state, so the compiler makes
 * no second singletons class for this file.
 */
@Composable
fun LoginScreen(onLoggedIn: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Switching mode only hides the display name and invite fields. Their text stays in state and
    // is sent again if registration is turned back on.
    var register by remember { mutableStateOf(false) }
    var username by remember { mutableStateOf("") }
    var displayName by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var invite by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    // The server's own text ("detail") when it refuses; blank means no error.
    var error by remember { mutableStateOf("") }

    // busy and the cleared error are set before the coroutine starts, so the next recomposition
    // already disables the button and hides the old message.
    fun submit() {
        busy = true
        error = ""
        scope.launch {
            // Any exception from the Api call ends up in onFailure instead of escaping the
            // coroutine. The username, display name and invite are trimmed, but the password is
            // sent exactly as typed.
            runCatching {
                if (register) {
                    Api.register(username.trim(), password, displayName.trim(), invite.trim())
                } else {
                    Api.login(username.trim(), password)
                }
            }.onSuccess {
                // Kept in memory for E2E.ensureReady, which unlocks the key backup with it.
                Session.passwordHint = password
                // This runs after the hint is stored, so whatever onLoggedIn starts can already
                // read Session.passwordHint.
                onLoggedIn()
            }.onFailure {
                // When the exception carries no message, a fixed text for the current mode is
                // shown instead.
                error = it.message ?: if (register) "Не удалось зарегистрироваться" else "Не удалось войти"
            }
            // This runs after either branch, so the form becomes usable again after a failure.
            busy = false
        }
    }

    Surface(Modifier.fillMaxSize()) {
        // imePadding and the vertical scroll keep the lower fields and the button reachable while
        // the keyboard is open.
        Column(
            Modifier.fillMaxSize().imePadding().verticalScroll(rememberScrollState()).padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(stringResource(R.string.app_name), fontSize = 28.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(6.dp))
            Text(
                if (register) "Регистрация по приглашению" else "Вход",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.height(24.dp))
            OutlinedTextField(
                value = username,
                onValueChange = { username = it },
                label = `ComposableSingletons$LoginScreenKt`.usernameLabel,
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            if (register) {
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(
                    value = displayName,
                    onValueChange = { displayName = it },
                    label = `ComposableSingletons$LoginScreenKt`.displayNameLabel,
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            Spacer(Modifier.height(8.dp))
            // The password is masked on screen and requests the password keyboard type.
            OutlinedTextField(
                value = password,
                onValueChange = { password = it },
                label = `ComposableSingletons$LoginScreenKt`.passwordLabel,
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                modifier = Modifier.fillMaxWidth(),
            )
            if (register) {
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(
                    value = invite,
                    onValueChange = { invite = it },
                    label = `ComposableSingletons$LoginScreenKt`.inviteLabel,
                    placeholder = `ComposableSingletons$LoginScreenKt`.invitePlaceholder,
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            if (error.isNotBlank()) {
                Spacer(Modifier.height(12.dp))
                Text(error, color = MaterialTheme.colorScheme.error)
            }
            Spacer(Modifier.height(20.dp))
            // In login mode, a username and password that are not blank are required. In register
            // mode the invite is also required, but the display name may stay blank. Example:
            // register mode with username "ann", password "x" and a blank invite leaves the button
            // disabled.
            Button(
                onClick = { submit() },
                enabled = !busy && username.isNotBlank() && password.isNotBlank() &&
                    (!register || invite.isNotBlank()),
                modifier = Modifier.fillMaxWidth().height(48.dp),
            ) {
                // The spinner takes the label's place inside the same 48.dp button, so the layout
                // does not jump.
                if (busy) {
                    CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                } else {
                    Text(if (register) "Зарегистрироваться" else "Войти")
                }
            }
            Spacer(Modifier.height(8.dp))
            // The error is cleared on each switch so a message from one mode does not stay in the
            // other. The switch is disabled while busy, so the mode cannot change during a
            // request.
            TextButton(
                onClick = {
                    register = !register
                    error = ""
                },
                enabled = !busy,
            ) {
                Text(if (register) "Уже есть аккаунт? Войти" else "Нет аккаунта? Регистрация")
            }
        }
    }
}

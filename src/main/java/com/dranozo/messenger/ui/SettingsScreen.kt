/*
 * Builds the Compose settings screen and its helpers. When the screen enters composition, a single
 * effect loads invites (admins only), the local and server state of the encryption keys, and a
 * fresh profile. All editable values live in remembered MutableState holders created in
 * SettingsScreen and are passed down to SettingsScreenColumnContent, so the whole tree shares
 * them. A restore dialog opens when the server holds a key backup but the device has none. The
 * file-level helpers format and validate birth dates, derive an age, copy text to the clipboard
 * and ask the system to exempt the app from battery optimization.
 */
package com.dranozo.messenger.ui

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import android.widget.Toast
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.dranozo.messenger.api.Api
import com.dranozo.messenger.api.Invite
import com.dranozo.messenger.api.Session
import com.dranozo.messenger.api.User
import com.dranozo.messenger.crypto.E2E
import com.dranozo.messenger.data.Store
import com.dranozo.messenger.update.AppUpdateManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.Calendar

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(onBack: () -> Unit, onLoggedOut: () -> Unit) {
    // Observed only while the lifecycle is at least started; it seeds the profile drafts before
    // the network answer arrives.
    val me by Store.me.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current
    // A shared one-line message that the invite section and the restore dialog's onRestored
    // callback both overwrite.
    val status = remember { mutableStateOf("") }
    val invites = remember { mutableStateOf<List<Invite>>(emptyList()) }
    val e2eStatus = remember { mutableStateOf("Проверяем ключи…") }
    val showE2eRestore = remember { mutableStateOf(false) }
    val e2ePassword = remember { mutableStateOf("") }
    val currentPassword = remember { mutableStateOf("") }
    val newPassword = remember { mutableStateOf("") }
    val profileBusy = remember { mutableStateOf(false) }
    val checking = remember { mutableStateOf(false) }
    val updateInfo = AppUpdateManager.available.collectAsStateWithLifecycle()
    val updateReady = AppUpdateManager.readyToInstall.collectAsStateWithLifecycle()

    // The profile drafts start blank and are filled by applyProfileFields; showAge defaults to
    // true until a user record is applied.
    val genderDraft = remember { mutableStateOf("") }
    val bdDay = remember { mutableStateOf("") }
    val bdMonth = remember { mutableStateOf("") }
    val bdYear = remember { mutableStateOf("") }
    val showAgeDraft = remember { mutableStateOf(true) }
    // Keyed on Unit, so it runs once each time the screen enters composition. The steps run in
    // sequence: invites, then keys, then profile, so a slow call delays the steps after it.
    LaunchedEffect(Unit) {
        if (Session.isAdmin) {
            runCatching { Api.invites() }
                .onSuccess { invites.value = it }
        }
        // Local-only text shown at once; it stays if the backup-status call fails, and is replaced
        // when that call succeeds.
        e2eStatus.value = if (E2E.hasLocalKeys(ctx)) "Ключи на устройстве есть" else "Ключи не инициализированы"
        val hasLocal = E2E.hasLocalKeys(ctx)
        runCatching { Api.keyBackupStatus() }.onSuccess { st ->
            e2eStatus.value = if (st) {
                "Защита сообщений включена · копия ключей на сервере"
            } else {
                "Защита сообщений включена · копии на сервере ещё нет"
            }
            // A server copy exists but this device has no keys: offer to restore them.
            if (!hasLocal && st) showE2eRestore.value = true
        }
        // Cached user first so the fields are not empty while Api.me() runs; a successful reply
        // then overwrites them, which discards any edits typed in the meantime.
        me?.let { applyProfileFields(genderDraft, showAgeDraft, bdYear, bdMonth, bdDay, it) }
        runCatching { Api.me() }.onSuccess { u ->
            applyProfileFields(genderDraft, showAgeDraft, bdYear, bdMonth, bdDay, u)
            // The fresh user goes to both Session and Store.me, so anything collecting Store.me
            // sees the update too.
            Session.store(u)
            Store.me.value = u
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Настройки") },
                navigationIcon = { SettingsBackButtonContent(onBack) },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.surface),
            )
        },
    ) { pad ->
        SettingsScreenColumnContent(
            pad, genderDraft, bdDay, bdMonth, bdYear, showAgeDraft, profileBusy, scope, status,
            e2eStatus, e2ePassword, currentPassword, showE2eRestore, ctx, newPassword, invites,
            checking, updateInfo, updateReady, onLoggedOut,
        )
    }

    // Rendered outside the Scaffold as an overlay; onDismiss only hides it, so the key status text
    // stays as the effect left it.
    if (showE2eRestore.value) {
        E2eRestoreDialog(
            onDismiss = { showE2eRestore.value = false },
            onRestored = {
                showE2eRestore.value = false
                e2eStatus.value = "Ключи готовы"
                status.value = "Ключи восстановлены"
            },
        )
    }
}

/**
 * Splits birthDate on "-" and needs exactly three parts: "1990-05-07" gives year "1990", month
 * "05", day "07". An empty string splits into one part, so it clears all three fields, as does any
 * other shape.
 */
internal fun applyProfileFields(
    genderDraft: MutableState<String>,
    showAgeDraft: MutableState<Boolean>,
    bdYear: MutableState<String>,
    bdMonth: MutableState<String>,
    bdDay: MutableState<String>,
    u: User,
) {
    genderDraft.value = u.gender
    showAgeDraft.value = u.showAge
    val p = u.birthDate.split("-")
    if (p.size == 3) {
        bdYear.value = p[0]
        bdMonth.value = p[1]
        bdDay.value = p[2]
    } else {
        bdYear.value = ""
        bdMonth.value = ""
        bdDay.value = ""
    }
}

/**
 * Admin card that issues several invite codes at once; kept inside the admin block, so the count
 * resets to "3" whenever this section leaves composition.
 */
@Composable
internal fun AutoInvitesSection(
    invites: MutableState<List<Invite>>,
    scope: CoroutineScope,
    status: MutableState<String>,
) {
    // Disables the button for the whole batch, so a second tap cannot start a parallel run.
    val autoBusy = remember { mutableStateOf(false) }
    SectionCard(title = "Автоинвайты (только admin): несколько произведений") {
        // Only digits are kept, so "1a2" becomes "12"; the value is clamped only when the button
        // is pressed.
        val count = remember { mutableStateOf("3") }
        OutlinedTextField(
            modifier = Modifier.fillMaxWidth(),
            value = count.value,
            onValueChange = { count.value = it.filter(Char::isDigit) },
            label = { Text("Сколько выдавать") },
        )
        Button(
            enabled = !autoBusy.value,
            modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
            onClick = {
                autoBusy.value = true
                status.value = ""
                scope.launch {
                    runCatching {
                        // Empty or too-large-for-Int input falls back to 3; otherwise the count is
                        // clamped, so "0" gives 1 and "120" gives 50.
                        val n = count.value.toIntOrNull()?.coerceIn(1, 50) ?: 3
                        // The server creates one code per call.
                        val created = List(n) { Api.createInvite() }
                        // Reloads the full list after creating, so the shown invites come from the
                        // server and not from local appends.
                        invites.value = Api.invites()
                        if (created.isNotEmpty()) status.value = "Создано инвайтов: ${created.size}"
                    }.onFailure { status.value = "Ошибка: ${it.message}" }
                    // runCatching turns failures into a status message, so this line runs after
                    // success and after failure alike.
                    autoBusy.value = false
                }
            },
        ) { Text(if (autoBusy.value) "Выдаём…" else "Выдать букет") }
    }
}

/**
 * Asks for the account password and hands the restore to E2eRestoreAction; busy locks the field
 * and both buttons while it runs.
 */
@Composable
fun E2eRestoreDialog(onDismiss: () -> Unit, onRestored: () -> Unit = {}) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val pass = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val err = remember { mutableStateOf("") }
    // Outside taps and back presses are ignored while busy, so the dialog cannot close during a
    // restore.
    AlertDialog(
        onDismissRequest = { if (!busy.value) onDismiss() },
        confirmButton = {
            TextButton(
                enabled = !busy.value,
                onClick = {
                    if (pass.value.isBlank()) {
                        // A blank password is rejected here without starting a coroutine or
                        // setting busy.
                        err.value = "Введите пароль"
                        return@TextButton
                    }
                    busy.value = true
                    // E2E.ensureReady fetches the backup, opens it with the password and registers
                    // the key bundle; busy is cleared by the action only on failure.
                    scope.launch { E2eRestoreAction(ctx, pass, onRestored, err, busy)() }
                },
            ) { E2eRestoreButtonContent(busy) }
        },
        dismissButton = { TextButton(onClick = onDismiss, enabled = !busy.value) { Text("Позже") } },
        title = { Text("Восстановление ключей") },
        text = {
            Column {
                Text(
                    "После смены адреса ключи защиты нужно открыть паролем аккаунта — тем же, что при входе в мессенджер.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 14.sp,
                )
                Spacer(Modifier.height(12.dp))
                // Any edit clears the previous error message.
                OutlinedTextField(
                    value = pass.value,
                    onValueChange = {
                        pass.value = it
                        err.value = ""
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !busy.value,
                    label = { Text("Пароль") },
                    visualTransformation = PasswordVisualTransformation(),
                    singleLine = true,
                )
                if (err.value.isNotBlank()) {
                    Spacer(Modifier.height(8.dp))
                    Text(err.value, color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
                }
            }
        },
    )
}

/**
 * A shared wrapper that draws a rounded, translucent card with a bold title above the given
 * content in a padded column.
 */
@Composable
fun SectionCard(title: String, content: @Composable () -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(24.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.45f)),
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text(title, modifier = Modifier.padding(bottom = 10.dp), fontWeight = FontWeight.Bold, fontSize = 15.sp)
            content()
        }
    }
}

/**
 * Returns "" both when every field is empty and when any check fails. The year must be exactly
 * four characters and at least 1900, the month 1..12 and the day 1..31, with no per-month limit.
 * Example: "7", "5", "1990" gives "1990-05-07".
 */
internal fun buildBirthDate(day: String, month: String, year: String): String {
    val d = day.trim()
    val m = month.trim()
    val y = year.trim()
    if (d.isEmpty() && m.isEmpty() && y.isEmpty()) return ""
    if (d.isEmpty() || m.isEmpty() || y.length != 4) return ""
    val dd = d.toIntOrNull() ?: return ""
    val mm = m.toIntOrNull() ?: return ""
    val yy = y.toIntOrNull() ?: return ""
    if (mm !in 1..12 || dd !in 1..31 || yy < 1900) return ""
    return "%04d-%02d-%02d".format(yy, mm, dd)
}

/**
 * Reuses buildBirthDate for validation, then parses the normalized string back into numbers, so
 * invalid input yields null.
 */
internal fun ageHintFromBirth(day: String, month: String, year: String): Int? {
    val s = buildBirthDate(day, month, year)
    if (s.isEmpty()) return null
    val parts = s.split("-")
    if (parts.size != 3) return null
    val y = parts[0].toIntOrNull() ?: return null
    val m = parts[1].toIntOrNull() ?: return null
    val d = parts[2].toIntOrNull() ?: return null
    val cal = Calendar.getInstance()
    val nowY = cal.get(Calendar.YEAR)
    // Calendar.MONTH is zero-based, so 1 is added to compare with the 1..12 month from the string.
    val nowM = cal.get(Calendar.MONTH) + 1
    val nowD = cal.get(Calendar.DAY_OF_MONTH)
    var age = nowY - y
    // Subtracts a year if this year's birthday has not come yet. Birth month 5, day 7 on month 5,
    // day 6 gives a year difference of 30, which becomes 29.
    if (nowM < m || (nowM == m && nowD < d)) age -= 1
    // A birth year in the future gives a negative age, so null is returned for it and for any age
    // above 150.
    return if (age in 0..150) age else null
}

/**
 * If the clipboard service cannot be obtained, the safe cast yields null and nothing is copied;
 * the clip is labeled "invite".
 */
internal fun copyToClipboard(ctx: Context, text: String) {
    val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as? android.content.ClipboardManager
    cm?.setPrimaryClip(ClipData.newPlainText("invite", text))
}

@Suppress("BatteryLife", "DEPRECATION")
internal fun requestIgnoreBatteryOptimizations(ctx: Context) {
    val pm = ctx.getSystemService(Context.POWER_SERVICE) as? PowerManager
    // Stops early with a toast when the exemption is already granted, so the system prompt is not
    // shown again.
    if (pm?.isIgnoringBatteryOptimizations(ctx.packageName) == true) {
        Toast.makeText(ctx, "Уже разрешено работать в фоне", Toast.LENGTH_SHORT).show()
        return
    }
    // The package: URI targets this app, so the system asks about this app directly.
    val intent =
        Intent(
            Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
            Uri.parse("package:${ctx.packageName}"),
        )
    // Fall back to the general battery optimization list if the direct prompt is unavailable.
    runCatching { ctx.startActivity(intent) }.onFailure {
        // A failure here is swallowed too, so the call never throws even when neither settings
        // screen exists.
        runCatching { ctx.startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)) }
    }
}

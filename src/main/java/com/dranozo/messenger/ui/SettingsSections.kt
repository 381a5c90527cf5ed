/*
 * Draws the bodies of the settings sections. Each one reads and writes MutableState holders owned
 * by its caller, so drafts and status persist across recompositions of these bodies. The profile
 * fields only change drafts until the save button launches SaveProfileAction in the caller's scope
 * with those holders. The security and password sections build an action or section object and
 * call it at once. Theme and ringtone choices go straight to ThemePrefs and CallPrefs, and their
 * radios move only when the values read back change. ChoiceRow and SwitchRow make the whole row
 * the tap target.
 */
package com.dranozo.messenger.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.dranozo.messenger.call.CallPrefs
import com.dranozo.messenger.call.RingtoneSource
import com.dranozo.messenger.ui.theme.ThemeMode
import com.dranozo.messenger.ui.theme.ThemePrefs
import com.dranozo.messenger.update.AppUpdateInfo
import com.dranozo.messenger.update.AppUpdateManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// The section bodies that SettingsScreenColumnContent places into its cards.

/** Gender, birth date (day, month, year) and whether others see the age. */
@Composable
internal fun ProfileSection(
    gender: MutableState<String>,
    birthDay: MutableState<String>,
    birthMonth: MutableState<String>,
    birthYear: MutableState<String>,
    showAge: MutableState<Boolean>,
    profileBusy: MutableState<Boolean>,
    scope: CoroutineScope,
    status: MutableState<String>,
) {
    // Choosing an option only changes the gender draft; nothing is sent until the save button
    // runs.
    Text("Пол", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
    // "" is what User.from gives for an unset or unknown gender.
    listOf("male" to "Мужской", "female" to "Женский", "" to "Не указан").forEach { (value, label) ->
        ChoiceRow(label, gender.value == value) { gender.value = value }
    }
    Spacer(Modifier.height(8.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // One numeric keyboard setting shared by all three fields. It is only a keyboard hint, so
        // the filters in each onValueChange are what keep the text to digits.
        val digits = KeyboardOptions(keyboardType = KeyboardType.Number)
        // Non-digits are dropped first, then the length is cut: pasting "1a23" leaves "123", then
        // "12".
        OutlinedTextField(
            birthDay.value, { birthDay.value = it.filter(Char::isDigit).take(2) },
            modifier = Modifier.weight(1f), label = { Text("День") }, singleLine = true, keyboardOptions = digits,
        )
        OutlinedTextField(
            birthMonth.value, { birthMonth.value = it.filter(Char::isDigit).take(2) },
            modifier = Modifier.weight(1f), label = { Text("Месяц") }, singleLine = true, keyboardOptions = digits,
        )
        // Up to four digits. buildBirthDate needs exactly four, so "199" yields no date and no age
        // line.
        OutlinedTextField(
            birthYear.value, { birthYear.value = it.filter(Char::isDigit).take(4) },
            modifier = Modifier.weight(1.4f), label = { Text("Год") }, singleLine = true, keyboardOptions = digits,
        )
    }
    // Shown only once the three fields make a valid date.
    ageHintFromBirth(birthDay.value, birthMonth.value, birthYear.value)?.let {
        // Recomputed on every recomposition from the current drafts and today's date.
        Text("Возраст: $it", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
    }
    // Like the gender choice, this only sets the draft that the save sends.
    SwitchRow("Показывать возраст", showAge.value) { showAge.value = it }
    Spacer(Modifier.height(8.dp))
    // This section never writes profileBusy. It only disables the button and is passed on to
    // SaveProfileAction with the drafts.
    Button(
        onClick = {
            scope.launch {
                // The holders themselves are passed, so the action reads whatever values they hold
                // when it runs; the trailing () invokes it.
                SaveProfileAction(birthDay, birthMonth, birthYear, status, profileBusy, gender, showAge)()
            }
        },
        enabled = !profileBusy.value,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
    ) { SaveProfileButtonContent(profileBusy) }
}

/** E2E key status with set-up / restore by the account password. */
@Composable
internal fun SecuritySection(
    e2eStatus: MutableState<String>,
    e2ePassword: MutableState<String>,
    scope: CoroutineScope,
    currentPassword: MutableState<String>,
    showE2eRestore: MutableState<Boolean>,
    context: Context,
    status: MutableState<String>,
) {
    // Builds the section object from the shared holders and invokes it immediately with the
    // trailing ().
    SettingsScreenE2eSection(e2eStatus, e2ePassword, scope, currentPassword, showE2eRestore, context, status)()
}

/**
 * E2E.ensureReady restores the server backup with the password, or creates keys when the server
 * has none, and then uploads the backup under that password.
 */
internal suspend fun restoreE2eBackup(
    context: Context,
    password: String,
    e2eStatus: MutableState<String>,
    status: MutableState<String>,
    e2ePassword: MutableState<String>,
) {
    // The password arrives as a plain string fixed at call time, while e2ePassword is handed over
    // as the live field holder.
    E2eKeysSetupAction(context, password, e2eStatus, status, e2ePassword)()
}

/**
 * Passes both password fields and the shared status to SettingsScreenPasswordSection and invokes
 * it at once; it holds no state of its own.
 */
@Composable
internal fun PasswordSection(
    currentPassword: MutableState<String>,
    newPassword: MutableState<String>,
    scope: CoroutineScope,
    context: Context,
    status: MutableState<String>,
) {
    SettingsScreenPasswordSection(currentPassword, newPassword, scope, context, status)()
}

/** Theme mode and wallpaper colours; ThemePrefs persists both and MainActivity applies them. */
@Composable
internal fun AppearanceSection(dynamicColor: State<Boolean>) {
    // The selected radio follows this flow, not local state, so a tap shows as selected only after
    // ThemePrefs emits the new mode.
    val mode by ThemePrefs.mode.collectAsStateWithLifecycle()
    // One radio per enum entry. The when below is an expression, so a new ThemeMode without a
    // label stops compilation.
    ThemeMode.entries.forEach { m ->
        val label = when (m) {
            ThemeMode.SYSTEM -> "Как в системе"
            ThemeMode.LIGHT -> "Светлая тема"
            ThemeMode.DARK -> "Тёмная тема"
        }
        ChoiceRow(label, mode == m) { ThemePrefs.setMode(m) }
    }
    // Wallpaper colours exist only on Android 12+; the theme ignores the flag on older versions.
    SwitchRow("Цвета из обоев (Android 12+)", dynamicColor.value) { ThemePrefs.setDynamicColor(it) }
}

/** Which ringtone plays for an incoming call. */
@Composable
internal fun CallsSection(source: State<RingtoneSource>) {
    Text("Мелодия входящего звонка", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
    // Selection comes from the State the caller passes in; a tap only writes CallPrefs, and the
    // radio moves when that State changes.
    ChoiceRow("Мелодии приложения (по очереди)", source.value == RingtoneSource.APP) {
        CallPrefs.setSource(RingtoneSource.APP)
    }
    ChoiceRow("Системная мелодия", source.value == RingtoneSource.SYSTEM) {
        CallPrefs.setSource(RingtoneSource.SYSTEM)
    }
}

/** Version, update check/download/install and the battery exemption, plus download progress and errors. */
@Composable
internal fun AppSection(
    context: Context,
    checking: MutableState<Boolean>,
    scope: CoroutineScope,
    status: MutableState<String>,
    update: State<AppUpdateInfo?>,
    ready: State<Boolean>,
) {
    val downloading by AppUpdateManager.downloading.collectAsStateWithLifecycle()
    val progress by AppUpdateManager.progress.collectAsStateWithLifecycle()
    val error by AppUpdateManager.error.collectAsStateWithLifecycle()
    SettingsUpdateActions(context, checking, scope, status, update, ready)
    // The bar appears only while a download runs. Progress is read through a lambda as a fraction,
    // so 0.5 fills half the bar.
    if (downloading) {
        Spacer(Modifier.height(8.dp))
        LinearProgressIndicator(progress = { progress }, modifier = Modifier.fillMaxWidth())
    }
    // Shown whether or not a download is running; a null error hides the line.
    error?.let {
        Spacer(Modifier.height(8.dp))
        Text(it, color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
    }
}

/** A radio option; the whole row is the tap target. */
@Composable
private fun ChoiceRow(label: String, selected: Boolean, onClick: () -> Unit) {
    // selectable with the radio role makes the row a single accessible option that handles the
    // tap.
    Row(
        Modifier.fillMaxWidth().selectable(selected, onClick = onClick, role = Role.RadioButton).padding(vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null onClick leaves the button display-only, so taps land on the row.
        RadioButton(selected = selected, onClick = null)
        Text(label, modifier = Modifier.padding(start = 8.dp), fontSize = 14.sp)
    }
}

/** A switch with its label; the whole row toggles it. */
@Composable
private fun SwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // toggleable calls onChange with the negated value: a row showing on reports false.
    Row(
        Modifier.fillMaxWidth().toggleable(checked, onValueChange = onChange, role = Role.Switch).padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, modifier = Modifier.weight(1f), fontSize = 14.sp)
        // Display-only switch; the row's toggleable handles the tap.
        Switch(checked = checked, onCheckedChange = null)
    }
}

/*
 * Builds the scrollable settings column by passing shared MutableState holders and one
 * CoroutineScope down to the section composables, so every section reads and writes the same
 * status text. Sections are stacked in a fixed order with spacers between them. The invite-code
 * pair appears only while Session.isAdmin is true when this composes. Theme and call preferences
 * are observed as lifecycle-aware state from ThemePrefs and CallPrefs. The status line below the
 * sections redraws whenever any section writes status, and the logout button launches
 * LogoutAndNotify in the given scope.
 */
package com.dranozo.messenger.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.dranozo.messenger.api.Invite
import com.dranozo.messenger.api.Session
import com.dranozo.messenger.call.CallPrefs
import com.dranozo.messenger.ui.theme.ThemePrefs
import com.dranozo.messenger.update.AppUpdateInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Scrollable body of the settings screen: the section cards, the status line
 * and the logout button.
 */
@Composable
internal fun SettingsScreenColumnContent(
    padding: PaddingValues,
    gender: MutableState<String>,
    birthDay: MutableState<String>,
    birthMonth: MutableState<String>,
    birthYear: MutableState<String>,
    showAge: MutableState<Boolean>,
    profileBusy: MutableState<Boolean>,
    scope: CoroutineScope,
    status: MutableState<String>,
    e2eStatus: MutableState<String>,
    e2ePassword: MutableState<String>,
    currentPassword: MutableState<String>,
    showE2eRestore: MutableState<Boolean>,
    context: Context,
    newPassword: MutableState<String>,
    invites: MutableState<List<Invite>>,
    checking: MutableState<Boolean>,
    update: State<AppUpdateInfo?>,
    ready: State<Boolean>,
    onLoggedOut: () -> Unit
) {
    // The outer padding(padding) comes before verticalScroll, so the scaffold insets stay fixed
    // while the content scrolls. The inner 16.dp padding comes after it, so it pads the scrolled
    // content itself.
    Column(
        modifier = Modifier
            .padding(padding)
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        SectionCard(title = "Профиль") {
            // ProfileSection writes to the same status holder as the other sections, so its
            // messages appear in the shared line near the bottom.
            ProfileSection(gender, birthDay, birthMonth, birthYear, showAge, profileBusy, scope, status)
        }
        Spacer(Modifier.height(14.dp))

        SectionCard(title = "Безопасность") {
            // currentPassword is also handed to PasswordSection, so text typed into that field in
            // one section shows up in the other.
            SecuritySection(
                e2eStatus, e2ePassword, scope, currentPassword, showE2eRestore, context, status
            )
        }
        Spacer(Modifier.height(14.dp))

        SectionCard(title = "Пароль") {
            PasswordSection(currentPassword, newPassword, scope, context, status)
        }

        // Invite codes are only shown to admins.
        if (Session.isAdmin) {
            // The spacers sit inside the admin branch so that non-admins see no extra gap where
            // the invite cards would be.
            Spacer(Modifier.height(14.dp))
            SectionCard(title = "Коды приглашений") {
                // InvitesSection(...) yields an object whose Content() draws the card body, using
                // the same invites list as the card below.
                InvitesSection(invites, context, scope, status).Content()
            }
            Spacer(Modifier.height(14.dp))
            // AutoInvitesSection gets the same invites holder but is placed outside any
            // SectionCard.
            AutoInvitesSection(invites, scope, status)
        }

        Spacer(Modifier.height(14.dp))

        // Collection pauses while the lifecycle is below STARTED. A change to dynamicColor
        // recomposes only the readers of this State.
        val dynamicColor = ThemePrefs.dynamicColor.collectAsStateWithLifecycle()
        SectionCard(title = "Оформление") { AppearanceSection(dynamicColor) }

        Spacer(Modifier.height(14.dp))
        val source = CallPrefs.source.collectAsStateWithLifecycle()
        SectionCard(title = "Звонки") { CallsSection(source) }

        Spacer(Modifier.height(14.dp))

        SectionCard(title = "Приложение") {
            // update and ready are read-only State, so AppSection can observe them but not assign
            // them.
            AppSection(context, checking, scope, status, update, ready)
        }

        // The blank check hides both the spacer and the text when status is empty or holds only
        // whitespace.
        if (status.value.isNotBlank()) {
            Spacer(Modifier.height(12.dp))
            Text(status.value, color = MaterialTheme.colorScheme.primary, fontSize = 13.sp)
        }

        Spacer(Modifier.height(18.dp))
        Button(
            onClick = {
                scope.launch {
                    // onLoggedOut is passed into LogoutAndNotify rather than called here, so
                    // navigation is left to that call.
                    LogoutAndNotify(onLoggedOut)
                }
            },
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error)
        ) { Text("Выйти из аккаунта") }
        // The trailing spacer leaves room under the logout button when the column is scrolled to
        // its end.
        Spacer(Modifier.height(24.dp))
    }
}

/*
 * Shows the invite codes held in a shared list state as tappable rows, with a button that creates
 * a new code on the server. Tapping a row copies its code to the clipboard and shows a short
 * toast. The button launches a coroutine in the given scope that calls Api.createInvite, reloads
 * the list and writes the outcome into the shared status state. Because invites and status are
 * MutableState, readers of those states recompose when this class changes them.
 */
package com.dranozo.messenger.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dranozo.messenger.api.Api
import com.dranozo.messenger.api.Invite
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Раздел «Коды приглашения»: список кодов (скопировать) + кнопка создать. */
internal class InvitesSection(
    private val invites: MutableState<List<Invite>>,
    private val context: Context,
    private val scope: CoroutineScope,
    private val status: MutableState<String>,
) {
    @Composable
    fun Content() {
        // The placeholder is added in front of the list, so the create button below is still shown
        // when there are no codes.
        if (invites.value.isEmpty()) {
            Text("Пока нет кодов", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
        }
        invites.value.forEach { invite ->
            Row(
                Modifier
                    .fillMaxWidth()
                    .clickable {
                        copyToClipboard(context, invite.code)
                        Toast.makeText(context, "Код скопирован", Toast.LENGTH_SHORT).show()
                    }
                    .padding(vertical = 9.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                Text(
                    invite.code,
                    fontWeight = FontWeight.SemiBold,
                    color = if (invite.usedBy != null) {
                        MaterialTheme.colorScheme.onSurfaceVariant
                    } else {
                        MaterialTheme.colorScheme.onSurface
                    },
                )
                // A used code shows its user with an "@" prefix, so usedBy "x" becomes "@x"; a
                // free code shows "свободен".
                val who = invite.usedBy?.let { "@$it" } ?: "свободен"
                Text(who, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.4f))
        }
        Spacer(Modifier.height(10.dp))
        Button(
            onClick = {
                scope.launch {
                    // runCatching catches any exception from createInvite, so the coroutine does
                    // not throw. On failure, status gets the exception message, or a fixed text
                    // when the message is null.
                    runCatching { Api.createInvite() }
                        .onSuccess {
                            // On a failed reload the current list is kept
                            invites.value = runCatching { Api.invites() }.getOrDefault(invites.value)
                            // `it` is the value returned by createInvite, placed into the status
                            // text.
                            status.value = "Код создан: $it"
                        }
                        .onFailure { status.value = it.message ?: "Не удалось создать код" }
                }
            },
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
        ) { Text("Создать новый код") }
    }
}

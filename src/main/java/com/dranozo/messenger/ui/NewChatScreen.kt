/*
 * Searches users as the query changes and opens a direct chat with the tapped one. Typing updates
 * query, which restarts a delayed LaunchedEffect that replaces users and error with the search
 * result. The error line, the empty hint and the list are all drawn from those states. A row tap
 * sets opening, which disables every row. It then takes a chat id from the user or creates a DM,
 * refreshes the shared chat list and hands the id to onOpenChat.
 */
package com.dranozo.messenger.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.dranozo.messenger.api.Api
import com.dranozo.messenger.api.Session
import com.dranozo.messenger.api.User
import com.dranozo.messenger.data.Store
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Finds users by name or login; a tap opens the existing DM with them or creates one. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NewChatScreen(onBack: () -> Unit, onOpenChat: (Int) -> Unit) {
    // Tied to this composition, so a chat opening launched from a row is cancelled if the screen
    // leaves composition.
    val scope = rememberCoroutineScope()
    // Ids the shared store reports as online; combined with each search result's own flag when
    // avatars are drawn.
    val online by Store.online.collectAsStateWithLifecycle()
    var query by remember { mutableStateOf("") }
    var users by remember { mutableStateOf<List<User>>(emptyList()) }
    var error by remember { mutableStateOf("") }
    // Set by a row tap and cleared when that launch ends, so no second DM request can start while
    // one is running.
    var opening by remember { mutableStateOf(false) }

    // Restarted on each keystroke; the pause lets typing finish before the request goes out.
    LaunchedEffect(query) {
        // The effect also runs on first composition, so one search with the empty query goes out
        // 300 ms after the screen opens.
        delay(300)
        // Surrounding spaces are dropped: "  ann " is sent as "ann".
        runCatching { Api.searchUsers(query.trim()) }
            .onSuccess { found ->
                users = found.filter { it.id != Session.userId }
                // A successful search clears an earlier error; a failed one keeps the previous
                // users, which stay listed under the error text.
                error = ""
            }
            .onFailure { error = it.message ?: "Не удалось найти пользователей" }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Новый чат") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад")
                    }
                },
            )
        },
    ) { pad ->
        Column(Modifier.padding(pad).fillMaxSize()) {
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                placeholder = { Text("Имя или логин") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
            )
            // The error takes precedence over the empty-result hint; the list below is drawn in
            // either case.
            if (error.isNotBlank()) {
                Text(error, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(16.dp))
            } else if (users.isEmpty() && query.isNotBlank()) {
                // This hint reflects the last finished search, so during the pause after an edit
                // it can still describe the previous query.
                Text(
                    "Никого не нашлось",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(16.dp),
                )
            }
            LazyColumn(Modifier.fillMaxSize()) {
                // Keyed by user id, so rows keep their identity when results change between
                // searches.
                items(users, key = { it.id }) { user ->
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .clickable(enabled = !opening) {
                                opening = true
                                scope.launch {
                                    // A known DM opens as it is; otherwise the server makes one
                                    // (and hands back the existing one if it was made meanwhile).
                                    runCatching { user.chatId ?: Api.createDm(user.id).id }
                                        .onSuccess { id ->
                                            Store.refreshChats()
                                            onOpenChat(id)
                                        }
                                        .onFailure { error = it.message ?: "Не удалось открыть чат" }
                                    // runCatching holds the exception, so this line is reached
                                    // after success or failure and the rows become tappable again.
                                    opening = false
                                }
                            }
                            .padding(horizontal = 16.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Marked online if the live store lists the id or the search result
                        // flagged it.
                        UserAvatar(user, 48.dp, user.id in online || user.online)
                        Spacer(Modifier.width(14.dp))
                        Column {
                            Text(user.displayName, fontWeight = FontWeight.SemiBold)
                            Text("@${user.username}", color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                    }
                }
            }
        }
    }
}

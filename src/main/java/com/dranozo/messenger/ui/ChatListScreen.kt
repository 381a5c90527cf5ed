package com.dranozo.messenger.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.dranozo.messenger.api.Chat
import com.dranozo.messenger.api.Session
import com.dranozo.messenger.data.ChatLastMessageDescComparator
import com.dranozo.messenger.data.Store
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

/**
 * The chat list, read live from Store (chats, presence, connection), newest chat first. A long
 * press asks whether to delete the chat for me or for everyone. The side menu (profile, settings)
 * slides in from the right edge or opens from the menu button.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatListScreen(
    onOpenChat: (Int) -> Unit,
    onNewChat: () -> Unit,
    onOpenProfile: () -> Unit,
    onOpenSettings: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val chats by Store.chats.collectAsStateWithLifecycle()
    val online = Store.online.collectAsStateWithLifecycle()
    val connected by Store.connected.collectAsStateWithLifecycle()
    val me by Store.me.collectAsStateWithLifecycle()
    val deleteTarget = remember { mutableStateOf<Chat?>(null) }
    val snackbar = remember { SnackbarHostState() }
    // Realtime events insert chats at any place, so the order is taken here, not from the list.
    val sorted = remember(chats) { chats.sortedWith(ChatLastMessageDescComparator()) }

    val menuWidth = 280.dp
    val hiddenPx = with(LocalDensity.current) { menuWidth.toPx() }
    val menuOffset = remember(hiddenPx) { Animatable(hiddenPx) }
    val menuOpenState = remember { mutableStateOf(false) }
    var menuOpen by menuOpenState

    LaunchedEffect(Unit) { Store.errors.collect { snackbar.showSnackbar(it) } }
    LaunchedEffect(menuOpen, menuOffset) { menuOffset.animateTo(if (menuOpen) 0f else hiddenPx) }
    // A drag released near the hidden edge slides the menu out without touching menuOpen; once it
    // rests there the menu counts as closed, so the menu button can open it again.
    LaunchedEffect(menuOffset) {
        snapshotFlow { menuOffset.value >= hiddenPx && !menuOffset.isRunning }
            .collect { if (it) menuOpen = false }
    }
    BackHandler(enabled = menuOpen) { menuOpen = false }

    Box(Modifier.fillMaxSize()) {
        Scaffold(
            topBar = {
                TopAppBar(
                    title = { Text(if (connected) "Чаты" else "Подключение…") },
                    actions = {
                        IconButton(onClick = { menuOpen = true }) {
                            Icon(Icons.Default.Menu, contentDescription = "Меню")
                        }
                    },
                )
            },
            floatingActionButton = {
                FloatingActionButton(onClick = onNewChat) {
                    Icon(Icons.Default.Edit, contentDescription = "Новый чат")
                }
            },
            snackbarHost = { SnackbarHost(snackbar) },
        ) { pad ->
            if (sorted.isEmpty()) {
                Box(Modifier.padding(pad).fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text(
                        "Чатов пока нет — начните новый",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            } else {
                LazyColumn(Modifier.padding(pad).fillMaxSize()) {
                    items(
                        count = sorted.size,
                        key = ChatListKeyAt({ it.id }, sorted),
                        contentType = ChatListContentTypeAt(ChatListDefaultContentType, sorted),
                        itemContent = chatListItemContent(
                            sorted,
                            online,
                            { onOpenChat(it.id) },
                            deleteTarget,
                        ),
                    )
                }
            }
        }

        // A thin strip along the right edge picks up the swipe that pulls the menu in. It stays
        // composed while the menu moves, so the drag that started on it is not cut off.
        Box(
            Modifier
                .align(Alignment.CenterEnd)
                .fillMaxHeight()
                .width(12.dp)
                .pointerInput(hiddenPx) { chatListMenuDrag(menuOffset, hiddenPx, scope, menuOpenState) },
        )

        if (menuOffset.value < hiddenPx) {
            // The scrim darkens as the menu comes in; a tap on it closes the menu.
            Box(
                Modifier
                    .fillMaxSize()
                    .background(
                        MaterialTheme.colorScheme.scrim.copy(alpha = 0.4f * (1f - menuOffset.value / hiddenPx)),
                    )
                    .clickable { menuOpen = false },
            )
            Surface(
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .fillMaxHeight()
                    .width(menuWidth)
                    .offset { IntOffset(menuOffset.value.roundToInt(), 0) }
                    .pointerInput(hiddenPx) { chatListMenuDrag(menuOffset, hiddenPx, scope, menuOpenState) },
                shadowElevation = 8.dp,
            ) {
                Column(Modifier.statusBarsPadding().padding(vertical = 16.dp)) {
                    Column(Modifier.padding(horizontal = 20.dp)) {
                        val user = me
                        if (user != null) {
                            UserAvatar(user, 64.dp, false)
                        } else {
                            Avatar(Session.displayName, Session.avatarColor, 64.dp, false, Session.avatarUrl, Session.avatarCrop)
                        }
                        Spacer(Modifier.height(12.dp))
                        Text(user?.displayName ?: Session.displayName, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                        Text(
                            "@" + (user?.username ?: Session.username),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                    Spacer(Modifier.height(16.dp))
                    HorizontalDivider()
                    Spacer(Modifier.height(8.dp))
                    NavigationDrawerItem(
                        label = { Text("Профиль") },
                        icon = { Icon(Icons.Default.Person, contentDescription = null) },
                        selected = false,
                        onClick = {
                            menuOpen = false
                            onOpenProfile()
                        },
                        modifier = Modifier.padding(horizontal = 8.dp),
                    )
                    NavigationDrawerItem(
                        label = { Text("Настройки") },
                        icon = { Icon(Icons.Default.Settings, contentDescription = null) },
                        selected = false,
                        onClick = {
                            menuOpen = false
                            onOpenSettings()
                        },
                        modifier = Modifier.padding(horizontal = 8.dp),
                    )
                }
            }
        }
    }

    deleteTarget.value?.let { chat ->
        AlertDialog(
            onDismissRequest = { deleteTarget.value = null },
            title = { Text("Удалить чат?") },
            text = { Text("«${chat.title.ifBlank { "Чат" }}»: удалить только у вас или у всех участников?") },
            confirmButton = chatDeleteConfirmButton(chat, scope, deleteTarget),
            dismissButton = {
                TextButton(
                    onClick = {
                        deleteTarget.value = null
                        scope.launch { deleteChatForMe(chat.id) }
                    },
                ) { Text("Удалить у меня") }
            },
        )
    }
}

/** One chat: avatar with online dot, title and time, last-message preview and unread count. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun ChatRow(chat: Chat, online: Boolean, onClick: () -> Unit, onLongClick: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .combinedClickable(onClick = onClick, onLongClick = onLongClick)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val peer = chat.peer
        if (peer != null) {
            UserAvatar(peer, 56.dp, online)
        } else {
            Avatar(chat.title, "#3ba9c9", 56.dp, false)
        }
        Spacer(Modifier.width(16.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                chatTitleText(chat)
                Spacer(Modifier.weight(1f))
                if (chat.lastMessageAt > 0) {
                    // Today's chats show the time, older ones the day.
                    val day = formatDayLabel(chat.lastMessageAt)
                    Text(
                        if (day == "Сегодня") formatTime(chat.lastMessageAt) else day,
                        fontSize = 12.sp,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
            Spacer(Modifier.height(2.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                val last = chat.lastMessage
                Text(
                    when {
                        last == null -> ""
                        last.senderId == Session.userId -> "Вы: " + Store.previewOf(last)
                        else -> Store.previewOf(last)
                    },
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.weight(1f),
                )
                if (chat.unread > 0) {
                    Spacer(Modifier.width(8.dp))
                    Badge(containerColor = MaterialTheme.colorScheme.primary) {
                        Text(chat.unread.toString())
                    }
                }
            }
        }
    }
}

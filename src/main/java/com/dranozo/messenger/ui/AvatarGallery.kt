/*
 * Shows a full-screen dialog that pages through a user's avatar history and, when allowed, lets
 * the shown photo be made current, deleted, or a new upload started. AvatarGalleryDialog fetches
 * entries from Api.userAvatars when it opens and again after each successful change, and keeps
 * entries, loading, busy and error as local Compose state. Restore and delete send the shown
 * entry's mediaId to Api, pass the returned User to onUserUpdated, then reload so the pager
 * matches the server's list. The top-level lambdas at the end supply the text and icon content for
 * the buttons.
 */
package com.dranozo.messenger.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage
import com.dranozo.messenger.api.Api
import com.dranozo.messenger.api.AvatarEntry
import com.dranozo.messenger.api.User
import kotlinx.coroutines.launch

/**
 * canManage decides whether the restore, delete and bar upload buttons appear at all, and a null
 * onUploadNew hides every upload button, including the one on the empty screen.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun AvatarGalleryDialog(
    userId: Int,
    canManage: Boolean,
    onDismiss: () -> Unit,
    onUserUpdated: (User) -> Unit = {},
    onUploadNew: (() -> Unit)? = null,
) {
    // Coroutines from reload and from the button handlers run in this scope, so they are cancelled
    // when the dialog leaves composition.
    val scope = rememberCoroutineScope()
    var entries by remember { mutableStateOf<List<AvatarEntry>>(emptyList()) }
    // Starts true so the first frame shows the spinner rather than the empty-history message
    // before the first fetch returns.
    var loading by remember { mutableStateOf(true) }
    // Set only while a restore or delete call is running, and disables all three bar buttons so
    // two changes cannot overlap.
    var busy by remember { mutableStateOf(false) }
    // An empty string means no error; load, restore and delete failures all write here, and each
    // success clears it.
    var error by remember { mutableStateOf("") }

    // Each call starts a new coroutine, so loading is true for the whole fetch and the when below
    // shows the spinner meanwhile.
    fun reload() {
        scope.launch {
            loading = true
            // A failed fetch leaves entries as they were, so an earlier list stays on screen with
            // the error shown under the counter; the fallback text is used when the exception has
            // no message.
            runCatching { Api.userAvatars(userId) }
                .onSuccess { entries = it; error = "" }
                .onFailure { error = it.message ?: "Не удалось загрузить фото" }
            // Cleared after either outcome, which hands the screen back to the empty view or the
            // pager.
            loading = false
        }
    }

    // Keyed on userId, so opening the dialog for another user fetches that user's list.
    LaunchedEffect(userId) { reload() }

    // Turning off the platform default width lets the black Box below fill the whole screen.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
        ),
    ) {
        // Box draws children in order, so the close button added last stays above the pager and
        // the bottom bar.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black),
            contentAlignment = Alignment.TopStart,
        ) {
            // Branch order matters: loading wins even when entries exist, so every reload briefly
            // replaces the pager with the spinner.
            when {
                loading -> CircularProgressIndicator(
                    modifier = Modifier.align(Alignment.Center),
                    color = Color.White
                )
                entries.isEmpty() -> Column(
                    modifier = Modifier
                        .align(Alignment.Center)
                        .padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // With no entries, a load error replaces the empty-history text, since the
                    // bottom bar that usually shows errors is not drawn here.
                    Text(
                        if (error.isBlank()) "Нет фото в истории" else error,
                        color = Color.White,
                        fontSize = 15.sp,
                    )
                    // This button appears only when managing is allowed and an upload handler was
                    // given.
                    if (canManage && onUploadNew != null) {
                        Spacer(Modifier.height(16.dp))
                        Button(onClick = onUploadNew) { Text("Добавить новое фото") }
                    }
                }
                else -> {
                    // The key is the joined ids, for example ids 5, 7, 9 give "5, 7, 9"; deleting
                    // 7 gives "5, 9", a new key, so the pager state below is created fresh and
                    // starts at the first page.
                    key(entries.map { it.id }.joinToString()) {
                        // pageCount reads entries through a lambda, so the pager follows the
                        // current list size.
                        val pagerState = rememberPagerState(pageCount = { entries.size })
                        HorizontalPager(
                            state = pagerState,
                            modifier = Modifier.fillMaxSize(),
                        ) { page ->
                            AsyncImage(
                                model = entries[page].absoluteUrl,
                                contentDescription = null,
                                modifier = Modifier.fillMaxSize(),
                                contentScale = ContentScale.Fit,
                            )
                        }

                        // Bottom bar
                        Column(
                            modifier = Modifier
                                .align(Alignment.BottomCenter)
                                .fillMaxWidth()
                                .background(Color.Black.copy(alpha = 0.55f))
                                .padding(16.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            // Pages are zero-based, so the first of three photos reads "1 / 3".
                            Text(
                                "${pagerState.currentPage + 1} / ${entries.size}",
                                color = Color.White,
                                fontSize = 14.sp,
                            )
                            // Shows restore and delete failures, and load failures that left an
                            // older list on screen, in a separate color.
                            if (error.isNotBlank()) {
                                Spacer(Modifier.height(6.dp))
                                Text(error, color = Color(0xFFFF8A80), fontSize = 13.sp)
                            }
                            if (canManage) {
                                Spacer(Modifier.height(12.dp))
                                Row(
                                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    // getOrNull returns null when the page index is past the end
                                    // of the list, and the click then does nothing.
                                    Button(
                                        onClick = {
                                            val entry = entries.getOrNull(pagerState.currentPage)
                                                ?: return@Button
                                            scope.launch {
                                                // Set before the call so both buttons are disabled
                                                // while it runs.
                                                busy = true
                                                runCatching { Api.restoreAvatar(entry.mediaId) }
                                                    .onSuccess {
                                                        onUserUpdated(it)
                                                        error = ""
                                                        // Refetch the list so the pager reflects the server
                                                        // state after the change.
                                                        reload()
                                                    }
                                                    .onFailure { error = it.message ?: "Не удалось выбрать фото" }
                                                // Cleared once the call finishes; the reload started
                                                // above runs in its own coroutine, so the buttons
                                                // can re-enable before the new list arrives.
                                                busy = false
                                            }
                                        },
                                        enabled = !busy,
                                        shape = RoundedCornerShape(11.dp),
                                    ) { Text(if (busy) "…" else "Сделать текущим") }
                                    OutlinedButton(
                                        onClick = {
                                            val entry = entries.getOrNull(pagerState.currentPage)
                                                ?: return@OutlinedButton
                                            scope.launch {
                                                busy = true
                                                // Same flow as restore: on success the returned User
                                                // goes to onUserUpdated, error is cleared and the
                                                // list is reloaded.
                                                runCatching { Api.deleteAvatarHistory(entry.mediaId) }
                                                    .onSuccess {
                                                        onUserUpdated(it)
                                                        error = ""
                                                        reload()
                                                    }
                                                    .onFailure { error = it.message ?: "Не удалось удалить" }
                                                busy = false
                                            }
                                        },
                                        enabled = !busy,
                                        shape = RoundedCornerShape(11.dp),
                                        content = AvatarGalleryDeleteLabel,
                                    )
                                    // Inside the canManage row, so this upload button shows only
                                    // to managers and only when a handler was given.
                                    if (onUploadNew != null) {
                                        OutlinedButton(
                                            onClick = onUploadNew,
                                            enabled = !busy,
                                            shape = RoundedCornerShape(11.dp),
                                            content = AvatarGalleryUploadLabel,
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Drawn in every state, including loading and empty, so the dialog can always be
            // closed.
            IconButton(
                onClick = onDismiss,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(8.dp),
                content = AvatarGalleryCloseIcon,
            )
        }
    }
}

/**
 * Button content is kept in top-level lambdas typed for RowScope, matching the content parameter
 * of Button and OutlinedButton.
 */
internal val AvatarGalleryUploadLabel: @Composable RowScope.() -> Unit = { Text("Загрузить фото") }

internal val AvatarGalleryDeleteLabel: @Composable RowScope.() -> Unit =
    { Text("Удалить") }

internal val AvatarGalleryNewPhotoLabel: @Composable RowScope.() -> Unit = { Text("Новое фото") }

/**
 * No RowScope receiver here, matching the content type IconButton expects; the white tint keeps
 * the icon visible on the black background.
 */
internal val AvatarGalleryCloseIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Close, contentDescription = "Закрыть", tint = Color.White)
}

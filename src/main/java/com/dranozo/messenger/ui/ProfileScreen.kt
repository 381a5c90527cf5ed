/*
 * Shows one user's profile, loads it by id and shows a loading or error message until a User
 * arrives. When the id matches the session user, the screen also offers name editing, colour
 * swatches, photo picking with a crop step, and photo removal. For any other user it offers a
 * button that opens a chat. State lives in remembered MutableState objects that are passed to
 * helper functions, and those helpers write server results back through applyUser so the fields,
 * Session and Store.me stay in step. A picked image goes to pendingCropUri, which opens the crop
 * dialog, and confirming the crop starts the upload.
 */
package com.dranozo.messenger.ui

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.dranozo.messenger.api.Api
import com.dranozo.messenger.api.Session
import com.dranozo.messenger.api.User
import com.dranozo.messenger.data.Store
import kotlinx.coroutines.launch

/**
 * The opt-ins cover the experimental combinedClickable, FlowRow and TopAppBar APIs used below.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalFoundationApi::class, ExperimentalLayoutApi::class)
@Composable
fun ProfileScreen(userId: Int, onBack: () -> Unit, onOpenChat: (Int) -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Recomputed on every recomposition from Session.userId, and it decides which controls and
    // which load call are used.
    val isMe = userId == Session.userId
    // The helpers (saveDisplayName, uploadProfilePhoto, ProfileScreenRemoveAvatar, …) write
    // these states directly, so the screen keeps each state object and reads it by delegation.
    val userState = remember { mutableStateOf<User?>(null) }
    val user by userState
    // An empty string means no error, because the UI only tests it with isBlank and isNotBlank.
    val errorState = remember { mutableStateOf("") }
    var error by errorState
    val statusState = remember { mutableStateOf("") }
    var status by statusState
    // When true, the AvatarGalleryDialog at the end of the function is shown above the scaffold.
    var showGallery by remember { mutableStateOf(false) }
    // A non-null value means a picked image is waiting to be cropped, and it is cleared on both
    // dismiss and confirm.
    var pendingCropUri by remember { mutableStateOf<Uri?>(null) }
    val displayNameState = remember { mutableStateOf("") }
    // Starts as the first entry of avatarColors and is replaced by the user's own colour once the
    // profile loads.
    val avatarColorState = remember { mutableStateOf("#3ba9c9") }
    val uploadingState = remember { mutableStateOf(false) }
    // A set of user ids, which is combined with the user's own online flag so that either source
    // marks the user online.
    val online by Store.online.collectAsStateWithLifecycle()

    // The picker gives null when the user cancels, and in that case nothing changes.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) pendingCropUri = uri
    }

    // A local shorthand that binds applyUser to this screen's state objects.
    fun apply(u: User) = applyUser(isMe, userState, displayNameState, avatarColorState, u)

    // Keyed on userId, so opening another profile reloads it. A failure keeps any shown user but
    // sets the error, with fixed text when the exception has no message, and a success clears the
    // error.
    LaunchedEffect(userId) {
        runCatching { if (isMe) Api.me() else Api.user(userId) }
            .onSuccess { apply(it); error = "" }
            .onFailure { error = it.message ?: "Не удалось загрузить профиль" }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { ProfileScreenTitle(isMe)() },
                navigationIcon = { ProfileScreenBackButton(onBack)() },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.surface)
            )
        }
    ) { pad ->
        Column(
            Modifier.padding(pad).fillMaxSize().verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 16.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Until a user is set, only the loading or error line is drawn. return@Column leaves
            // just this column's content, so the dialogs below can still compose.
            val u = user ?: run {
                Text(if (error.isBlank()) "Загрузка…" else error, color = MaterialTheme.colorScheme.onSurfaceVariant)
                return@Column
            }
            // Tap opens the photo history; on the own profile a long press removes the current photo.
            Box(Modifier.clip(CircleShape).then(
                if (isMe) Modifier.combinedClickable(
                    onLongClick = {
                        if (u.avatarUrl.isNotBlank()) scope.launch {
                            // The helper returns a block that is run with this coroutine scope.
                            // The long press does nothing when there is no avatar URL to remove.
                            ProfileScreenRemoveAvatar(isMe, userState, displayNameState, avatarColorState, statusState, errorState)(this)
                        }
                    },
                    onClick = { showGallery = true }
                ) else Modifier.clickable { showGallery = true }
            )) {
                // The online dot uses the same combined test as the last-seen line below.
                UserAvatar(u, 112.dp, online.contains(u.id) || u.online)
            }
            Spacer(Modifier.height(16.dp))
            Text(u.displayName, fontSize = 24.sp, fontWeight = FontWeight.Bold)
            // The admin suffix appears only on the own profile and only when the session is an
            // admin.
            Text(
                "@${u.username}" + if (isMe && Session.isAdmin) " · админ" else "",
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            Spacer(Modifier.height(6.dp))
            Text(
                formatLastSeen(u, online.contains(u.id) || u.online),
                color = MaterialTheme.colorScheme.primary,
                fontSize = 13.sp
            )
            // The age line is drawn only when age is non-null.
            u.age?.let {
                Spacer(Modifier.height(4.dp))
                Text("$it лет", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
            }
            // The flag is set and cleared by uploadProfilePhoto while it runs.
            if (uploadingState.value) {
                Spacer(Modifier.height(8.dp))
                Text("Загрузка фото…", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
            }
            if (error.isNotBlank()) {
                Spacer(Modifier.height(8.dp))
                Text(error, color = MaterialTheme.colorScheme.error)
            }
            if (status.isNotBlank()) {
                Spacer(Modifier.height(8.dp))
                Text(status, color = MaterialTheme.colorScheme.primary, fontSize = 13.sp)
            }

            if (isMe) {
                Spacer(Modifier.height(22.dp))
                // Edits change only the local state, and nothing is sent until Save is pressed.
                OutlinedTextField(
                    value = displayNameState.value,
                    onValueChange = { displayNameState.value = it },
                    label = { ProfileName() },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                )
                Spacer(Modifier.height(14.dp))
                Text(
                    "Цвет аватара",
                    modifier = Modifier.fillMaxWidth(),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 13.sp
                )
                Spacer(Modifier.height(8.dp))
                FlowRow(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Picking a color saves it at once; Save below sends only the name.
                    AvatarColorSwatches(avatarColorState, scope, isMe, userState, displayNameState, statusState, errorState)
                }
                Spacer(Modifier.height(14.dp))
                Button(
                    onClick = {
                        scope.launch {
                            // Sends the locally edited name; the server result then replaces the
                            // fields through applyUser.
                            saveDisplayName(isMe, userState, displayNameState, avatarColorState, statusState, errorState)
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(14.dp)
                ) { Text("Сохранить") }
                Spacer(Modifier.height(8.dp))
                // The chosen image is not uploaded from here, since the picker callback only
                // stores it for the crop dialog.
                OutlinedButton(
                    onClick = {
                        picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                    },
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(14.dp)
                ) { ProfileScreenUploadLabel(uploadingState)(this) }
                // Shown under the same condition as the long-press removal, a non-blank avatar
                // URL.
                if (u.avatarUrl.isNotBlank()) {
                    Spacer(Modifier.height(8.dp))
                    OutlinedButton(
                        onClick = {
                            scope.launch(block = ProfileScreenRemoveAvatar(isMe, userState, displayNameState, avatarColorState, statusState, errorState))
                        },
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(14.dp)
                    ) { Text("Удалить фото") }
                }
                Text(
                    "Нажмите на аватар — история фото. Удерживайте — убрать.",
                    modifier = Modifier.padding(top = 12.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp
                )
            } else {
                Spacer(Modifier.height(22.dp))
                // The helper gets the shown user and the navigation callback, and it reports
                // failures through errorState.
                Button(
                    onClick = { scope.launch(block = ProfileScreenOpenChat(u, onOpenChat, errorState)) },
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(14.dp)
                ) { Text("Написать") }
            }
        }
    }

    // Composed outside the Scaffold so the dialog sits over the whole screen, and dismissing it
    // only clears showGallery.
    if (showGallery) {
        AvatarGalleryDialog(
            userId,
            isMe,
            { showGallery = false },
            {
                // Choosing a photo in the gallery yields an updated User, which is applied like a
                // fresh load and then confirmed in the status line.
                apply(it)
                status = "Аватар обновлён"
            },
            if (isMe) {
                { showGallery = false; picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }
            } else null
        )
    }

    // The uri is captured in this lambda before pendingCropUri is cleared, so the upload still
    // gets the image after the dialog has left the composition.
    pendingCropUri?.let { uri ->
        AvatarCropDialog(uri, { pendingCropUri = null }) { crop ->
            pendingCropUri = null
            // The crop result travels with the uri, so the upload sends just the chosen region.
            scope.launch {
                // The upload reports progress through uploading and replaces the fields through
                // applyUser.
                uploadProfilePhoto(ctx, uri, uploadingState, errorState, crop, isMe, userState, displayNameState, avatarColorState, statusState)
            }
        }
    }
}

/**
 * Copies a User into the screen's three states. It is the single path by which loads, gallery
 * picks and the helpers refresh the screen.
 */
fun applyUser(
    isMe: Boolean,
    user: MutableState<User?>,
    displayName: MutableState<String>,
    avatarColor: MutableState<String>,
    u: User,
) {
    user.value = u
    displayName.value = u.displayName
    avatarColor.value = u.avatarColor
    // Only the own profile is stored in Session and published to Store.me, so another user's data
    // never replaces the session user.
    if (isMe) {
        Session.store(u)
        Store.me.value = u
    }
}

// The choices offered on the own profile; the first is the server's default colour.
val avatarColors = listOf(
    "#3ba9c9", "#e0644f", "#e89a3c", "#d4b637", "#5fb55a",
    "#3c9e8c", "#4a7fd6", "#7b61d1", "#c25bb4", "#8a8f98",
)

/**
 * The label for the display-name field, kept as a separate composable so it can be passed as the
 * label slot.
 */
@Composable
private fun ProfileName() {
    Text("Имя")
}

/*
 * Shows a bottom sheet for choosing gallery photos or recent files from MediaStore.
 * MediaPickerSheet holds all of the sheet's state: the tab, the selected uris, the permission flag
 * and the two loaded lists. It hands that state to MediaPickerSheetContent, which draws it.
 * Loading runs in an effect keyed by the permission flag, through queryPickerMedia on the IO
 * dispatcher. toggleSelection, EmptyPicker and PermissionPrompt are small building blocks used by
 * the sheet's content.
 */
package com.dranozo.messenger.ui

import android.Manifest
import android.content.ContentUris
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Bottom sheet that picks gallery photos or recent files; the body is MediaPickerSheetContent, whose
 * toggles cap the selection at ten through toggleSelection.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MediaPickerSheet(
    initialTab: MediaPickerTab,
    onDismiss: () -> Unit,
    onConfirm: (MediaPickerTab, List<Uri>) -> Unit,
    onSystemPicker: (MediaPickerTab) -> Unit,
) {
    val context = LocalContext.current
    // initialTab is read only at first composition. A later change of the argument does not switch
    // the tab.
    val tab = remember { mutableStateOf(initialTab) }
    val selected = remember { mutableStateOf(emptySet<Uri>()) }
    // Android 13 split storage access per media type; older versions only know the storage read.
    val imagePermission = if (Build.VERSION.SDK_INT >= 33) Manifest.permission.READ_MEDIA_IMAGES else Manifest.permission.READ_EXTERNAL_STORAGE
    // The permission is checked once when the sheet is first composed. After that, only the
    // launcher result below changes this flag.
    val permissionGranted = remember {
        mutableStateOf(ContextCompat.checkSelfPermission(context, imagePermission) == PackageManager.PERMISSION_GRANTED)
    }
    // The prompt's result is written into the flag, which is the key of the loading effect and so
    // reloads the lists.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { permissionGranted.value = it }
    val gallery = remember { mutableStateOf(emptyList<PickerMedia>()) }
    val files = remember { mutableStateOf(emptyList<PickerMedia>()) }
    // Reloaded when the permission is granted from the prompt, so the grid fills without reopening.
    LaunchedEffect(permissionGranted.value) {
        // The gallery is queried only once access is granted. The files list is queried on every
        // run of the effect, so it is also reloaded after a grant.
        if (permissionGranted.value) gallery.value = queryPickerMedia(context, images = true)
        files.value = queryPickerMedia(context, images = false)
    }
    // skipPartiallyExpanded opens the sheet at full height instead of a half-open state.
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)) {
        MediaPickerSheetContent(
            onSystemPicker, onDismiss, onConfirm, tab, selected,
            permissionGranted, permissionLauncher, imagePermission, gallery, files,
        ).invoke()
    }
}

/** Adds or removes [uri]; a new item is ignored once [max] items are selected. */
fun toggleSelection(current: Set<Uri>, uri: Uri, max: Int): Set<Uri> = when {
    // Example with max 2: from {a, b}, toggling a gives {b}; toggling c gives {a, b} unchanged;
    // from {a}, toggling c gives {a, c}.
    uri in current -> current - uri
    current.size >= max -> current
    else -> current + uri
}

/**
 * Shows a centered hint in the secondary color that fills the space left for an empty list.
 */
@Composable
fun EmptyPicker(text: String) {
    Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
        Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center)
    }
}

/**
 * Shown when photo access is missing. It offers to ask for the permission or to use the system
 * picker instead.
 */
@Composable
fun PermissionPrompt(onRequest: () -> Unit, onSystemPicker: () -> Unit) {
    Column(
        Modifier.fillMaxWidth().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Нет доступа к фотографиям", textAlign = TextAlign.Center)
        Button(onClick = onRequest, content = MediaPickerSheetAllowLabel)
        TextButton(onClick = onSystemPicker, content = MediaPickerSheetSystemPickerLabel)
    }
}

/** Newest first from MediaStore; an unavailable store (no permission, no provider) gives an empty list. */
private suspend fun queryPickerMedia(context: Context, images: Boolean): List<PickerMedia> = withContext(Dispatchers.IO) {
    // Any exception from the query yields an empty list instead of failing the caller.
    runCatching {
        // base is also the parent for each item's uri below, so gallery and files items get uris
        // under their own collections.
        val base = if (images) MediaStore.Images.Media.EXTERNAL_CONTENT_URI else MediaStore.Files.getContentUri("external")
        // The column order fixes the indices read below: 0 is the id, 1 is the name and 2 is the
        // size.
        val projection = arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.SIZE)
        // Files tab: documents only, the photos have their own tab.
        val selection = if (images) null else "${MediaStore.Files.FileColumns.MEDIA_TYPE} = ?"
        val args = if (images) null else arrayOf(MediaStore.Files.FileColumns.MEDIA_TYPE_NONE.toString())
        // If the query returns no cursor, the result is an empty list. use closes the cursor after
        // reading.
        context.contentResolver.query(base, projection, selection, args, "${MediaStore.MediaColumns.DATE_MODIFIED} DESC")?.use { c ->
            buildList {
                // At most 300 rows are read. Because of the descending sort, these are the 300
                // most recently modified.
                while (c.moveToNext() && size < 300) {
                    // A null display name becomes an empty string.
                    add(PickerMedia(ContentUris.withAppendedId(base, c.getLong(0)), c.getString(1).orEmpty(), c.getLong(2)))
                }
            }
        }.orEmpty()
    }.getOrDefault(emptyList())
}

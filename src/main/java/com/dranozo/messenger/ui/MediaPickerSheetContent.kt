/*
 * Renders the body of a media picking sheet whose state is held in MutableState objects passed in
 * by the caller. Because the class is itself a composable function value, the caller can pass an
 * instance straight in as sheet content, and each state read inside invoke makes it recompose when
 * that state changes. Tab clicks write tab, and per-item click handlers get the shared selected
 * state. The header sends the current tab plus the selection back through onConfirm. The system
 * picker callbacks let the caller go around the in-app lists.
 */
package com.dranozo.messenger.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Description
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage

// Sheet body: header with cancel/confirm, tab row, and the selectable gallery grid or file list.
internal class MediaPickerSheetContent(
    private val onSystemPicker: (MediaPickerTab) -> Unit,
    private val onDismiss: () -> Unit,
    private val onConfirm: (MediaPickerTab, List<Uri>) -> Unit,
    private val tab: MutableState<MediaPickerTab>,
    private val selected: MutableState<Set<Uri>>,
    private val permissionGranted: MutableState<Boolean>,
    private val permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val imagePermission: String,
    private val gallery: MutableState<List<PickerMedia>>,
    private val files: MutableState<List<PickerMedia>>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The outer Column lets the system picker button below use Modifier.align to sit at the
        // end edge.
        Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                TextButton(onClick = onDismiss) { Text("Отмена") }
                // The title's weight(1f) takes the spare width, which pushes the confirm button to
                // the right edge of the header.
                Text("Выберите медиа", modifier = Modifier.weight(1f).padding(horizontal = 8.dp), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleLarge)
                // The button stays disabled while the set is empty, so onConfirm never gets an
                // empty list from here. The list follows the set's iteration order, and the label
                // shows the count, for example 3 picked items give a label ending in (3).
                Button(onClick = { onConfirm(tab.value, selected.value.toList()) }, enabled = selected.value.isNotEmpty()) { Text("Отправить (${selected.value.size})") }
            }
            // The selected index is the enum ordinal. This matches because the tabs are emitted by
            // iterating entries, which run in declaration order.
            TabRow(selectedTabIndex = tab.value.ordinal, tabs = {
                MediaPickerTab.entries.forEach { item ->
                    Tab(selected = tab.value == item, onClick = { tab.value = item }, text = {
                        Text(
                            when (item) {
                                // The when has no else branch, so adding an enum value forces a
                                // new label here.
                                MediaPickerTab.Gallery -> "Галерея"
                                MediaPickerTab.Files -> "Файлы"
                            }
                        )
                    })
                }
            })
            // Passes whichever tab is showing, so the caller can open a system picker suited to
            // it.
            TextButton(onClick = { onSystemPicker(tab.value) }, modifier = Modifier.align(Alignment.End).padding(horizontal = 8.dp)) { Text("Системный выбор") }
            // The selected set is shared by both tabs and is not cleared here when the tab
            // changes.
            when (tab.value) {
                MediaPickerTab.Gallery -> {
                    // Only the gallery is gated by the permission flag. The prompt's first action
                    // asks for imagePermission, and its second falls back to the system picker for
                    // the gallery.
                    if (!permissionGranted.value) PermissionPrompt({ permissionLauncher.launch(imagePermission) }, { onSystemPicker(MediaPickerTab.Gallery) })
                    else if (gallery.value.isEmpty()) EmptyPicker("Фотографии не найдены")
                    else LazyVerticalGrid(GridCells.Fixed(3), Modifier.fillMaxSize(), contentPadding = PaddingValues(2.dp), verticalArrangement = Arrangement.spacedBy(2.dp), horizontalArrangement = Arrangement.spacedBy(2.dp)) {
                        // Item keys are the URI strings, so the list must not hold the same URI
                        // twice, since lazy layouts reject duplicate keys.
                        items(gallery.value, { it.uri.toString() }) { media ->
                            val isSelected = media.uri in selected.value
                            // aspectRatio(1f) makes each of the three columns a square cell, and
                            // the primary border appears only while the item is in the set.
                            Surface(modifier = Modifier.aspectRatio(1f).selectable(selected = isSelected, onClick = MediaPickerMediaToggle(media, selected)), color = MaterialTheme.colorScheme.surfaceVariant, border = if (isSelected) BorderStroke(2.dp, MaterialTheme.colorScheme.primary) else null) {
                                // TopEnd places the check badge in the top right corner over the
                                // image.
                                Box(contentAlignment = Alignment.TopEnd) {
                                    // Crop fills the square cell without letter-boxing images
                                    // whose shapes differ.
                                    AsyncImage(media.uri, contentDescription = media.name, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
                                    if (isSelected) Box(Modifier.padding(4.dp).size(22.dp).background(MaterialTheme.colorScheme.primary, CircleShape), contentAlignment = Alignment.Center) { Icon(Icons.Default.Check, contentDescription = "Выбрано", tint = Color.White, modifier = Modifier.size(16.dp)) }
                                }
                            }
                        }
                    }
                }
                // This tab shows files with no permission check.
                MediaPickerTab.Files -> {
                    if (files.value.isEmpty()) EmptyPicker("Недавние файлы не найдены")
                    else LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 24.dp)) {
                        items(files.value, { it.uri.toString() }) { media ->
                            Row(Modifier.fillMaxWidth().background(if (media.uri in selected.value) MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.28f) else MaterialTheme.colorScheme.surface).selectable(selected = media.uri in selected.value, onClick = MediaPickerMediaToggle(media, selected)).padding(horizontal = 16.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                                Icon(Icons.Default.Description, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
                                // weight(1f) with a single ellipsized line keeps long names from
                                // pushing the check icon off the row.
                                Text(media.name, modifier = Modifier.padding(start = 12.dp).weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
                                if (media.uri in selected.value) Icon(Icons.Default.Check, contentDescription = "Выбрано", tint = MaterialTheme.colorScheme.primary)
                            }
                        }
                    }
                }
            }
        }
    }
}

/*
 * Draws one media cell of the picker grid: the item's image cropped to fill a full-width box 124dp
 * high, with a check badge in the top-right corner when the item's URI is in the shared selection
 * set. Tapping the cell writes the result of toggleSelection back into that MutableState. Every
 * cell reads the same state, so one change recomposes all of them.
 */
package com.dranozo.messenger.ui

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage

@Composable
private fun LazyGridItemScope.MediaPickerGridCell(
    items: List<PickerMedia>,
    index: Int,
    selected: MutableState<Set<Uri>>
) {
    // Throws if index is outside items, so the caller must pass an index within the list.
    val media = items[index]
    // Reading selected.value during composition makes this cell recompose whenever the set
    // changes.
    val checked = selected.value.contains(media.uri)
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(124.dp)
            .clickable {
                // Keep this 10 equal to the one in MediaPickerMediaToggle so both toggle paths
                // apply the same rule.
                selected.value = toggleSelection(selected.value, media.uri, 10)
            }
    ) {
        AsyncImage(
            model = media.uri,
            contentDescription = media.name,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )
        // The badge is left out entirely when the item is not selected, not just hidden.
        if (checked) {
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(7.dp)
                    .size(25.dp)
                    .clip(CircleShape)
                    .background(MaterialTheme.colorScheme.primary),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    imageVector = Icons.Default.Check,
                    contentDescription = "Выбрано",
                    tint = MaterialTheme.colorScheme.onPrimary,
                    modifier = Modifier.size(17.dp)
                )
            }
        }
    }
}

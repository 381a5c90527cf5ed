/*
 * Renders one lazy-list sticker cell as a 52 dp image with 10 dp rounded corners, loaded from
 * absoluteUrl, which sends the sticker when tapped.
 */
package com.dranozo.messenger.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.dranozo.messenger.api.StickerItem

class StickerItemContent(
    private val items: List<Any?>,
    private val onSendSticker: (StickerItem) -> Unit,
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // Because items is typed Any?, this cast requires the entry at index to be a StickerItem.
        // A null entry, another type or an out-of-range index throws here.
        val sticker = items[index] as StickerItem
        // ContentScale.Fit keeps the whole sticker visible inside the 52 dp box, and its label
        // serves as the content description.
        AsyncImage(
            model = sticker.absoluteUrl, contentDescription = sticker.label,
            modifier = Modifier
                .size(52.dp)
                .clip(RoundedCornerShape(10.dp))
                .clickable { onSendSticker(sticker) },
            contentScale = ContentScale.Fit
        )
    }
}

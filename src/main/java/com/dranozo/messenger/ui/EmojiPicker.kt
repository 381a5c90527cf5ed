package com.dranozo.messenger.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dranozo.messenger.api.Api
import com.dranozo.messenger.api.Message
import com.dranozo.messenger.api.StickerItem
import com.dranozo.messenger.api.StickerPack
import com.dranozo.messenger.data.Store

private val emojis = listOf(
    "😀", "😂", "🙂", "😉", "😊", "😍", "😘", "😎", "🤔", "😐", "😴", "😢",
    "😭", "😡", "😱", "🥳", "🙏", "👍", "👎", "👌", "👏", "💪", "🤝", "✌️",
    "❤️", "💔", "🔥", "⭐", "🎉", "🎁", "☕", "🍕", "🌹", "☀️", "🌧️", "⚡",
    "✅", "❌", "❓", "‼️", "💯", "👀", "🤷", "🙈", "🐱", "🐶", "🚀", "🏠",
)

/**
 * Panel under the input: a strip of the sticker packs (each led by its title) over a grid of emoji.
 * A tapped emoji goes to [onPick]; a tapped sticker is sent at once through [onSendSticker].
 */
@Composable
fun EmojiPicker(
    onPick: (String) -> Unit,
    stickerPacks: List<StickerPack>,
    onSendSticker: (StickerItem) -> Unit,
) {
    // One mixed list, so StickerItemContent's cast meets a sticker only at sticker positions.
    val stickerItems: List<Any?> = remember(stickerPacks) { stickerPacks.flatMap { listOf<Any?>(it.title) + it.stickers } }
    Column(Modifier.fillMaxWidth().height(280.dp)) {
        if (stickerItems.isNotEmpty()) {
            LazyRow(
                contentPadding = PaddingValues(8.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                items(stickerItems.size) { index ->
                    val item = stickerItems[index]
                    if (item is StickerItem) {
                        StickerItemContent(stickerItems, onSendSticker).invoke(this, index)
                    } else {
                        Text(item.toString(), style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
            }
            HorizontalDivider()
        }
        LazyVerticalGrid(GridCells.Adaptive(44.dp), contentPadding = PaddingValues(6.dp)) {
            items(emojis) { emoji ->
                Box(Modifier.size(44.dp).clickable { onPick(emoji) }, contentAlignment = Alignment.Center) {
                    Text(emoji, fontSize = 24.sp)
                }
            }
        }
    }
}

/** Sticker packs offered by the server, loaded once per screen; empty until they arrive or on failure. */
@Composable
fun rememberStickerPacks(): List<StickerPack> {
    val packs = remember { mutableStateOf(emptyList<StickerPack>()) }
    LaunchedEffect(Unit) { runCatching { Api.stickers() }.onSuccess { packs.value = it } }
    return packs.value
}

/** Sends the sticker as the reply to [replyTo], which is then cleared like after any send. */
suspend fun sendStickerFromReply(chatId: Int, sticker: StickerItem, replyTo: MutableState<Message?>) {
    Store.sendSticker(chatId, sticker.id, replyTo.value?.id)
    replyTo.value = null
}

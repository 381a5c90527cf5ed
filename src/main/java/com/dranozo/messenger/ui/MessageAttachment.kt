/*
 * Draws the attachment body of sticker, voice and image messages; MessageBody calls it for the
 * kinds it does not handle itself. A tap on a photo passes that photo's absolute url to onImage.
 * Nothing is drawn for any other kind, or when a sticker or voice message has no sticker or media.
 */
package com.dranozo.messenger.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.dranozo.messenger.api.Message

/**
 * The attachment part of a message bubble, by kind: album, voice note or sticker (files and polls
 * are drawn by MessageBubble with the actions ChatItemContent hands it). Other kinds draw nothing.
 */
@Composable
fun MessageAttachment(
    message: Message,
    mine: Boolean,
    textColor: Color,
    secondaryColor: Color,
    onImage: (String) -> Unit,
    onVote: (List<Int>) -> Unit,
) {
    when (message.kind) {
        "sticker" -> message.sticker?.let {
            // A sticker gets a fixed 140.dp square. Fit scales the whole sticker into that square
            // without cropping it.
            AsyncImage(it.absoluteUrl, contentDescription = it.label, modifier = Modifier.size(140.dp), contentScale = ContentScale.Fit)
        }
        "voice" -> message.media?.let { VoiceBubble(it, mine, textColor, secondaryColor) }
        "image" -> {
            val images = message.images
            // One photo keeps its own shape (within 1:2..2:1); an album is a grid of squares, two a row.
            Column(Modifier.width(240.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                // A single image is one row. An album is split into pairs, so three images give
                // [[a, b], [c]]. The lone last image then takes the full 240.dp width with weight
                // 1 and is drawn as a 240 by 240 square.
                images.chunked(if (images.size == 1) 1 else 2).forEach { row ->
                    Row(horizontalArrangement = Arrangement.spacedBy(2.dp)) {
                        // Only a single photo with known dimensions keeps its own shape. Example:
                        // 1200×400 gives 3, which is clamped to 2, so the photo is drawn 240.dp
                        // wide and 120.dp tall. A size of 0 in either dimension falls back to a
                        // square.
                        row.forEach { media ->
                            val ratio = if (images.size == 1 && media.width > 0 && media.height > 0) {
                                (media.width.toFloat() / media.height).coerceIn(0.5f, 2f)
                            } else 1f
                            // Crop fills the box computed above, so any part of a very wide or
                            // very tall photo beyond the clamp is cut off.
                            AsyncImage(
                                media.absoluteUrl,
                                contentDescription = "Фото",
                                modifier = Modifier
                                    .weight(1f)
                                    .aspectRatio(ratio)
                                    .clip(RoundedCornerShape(8.dp))
                                    .clickable { onImage(media.absoluteUrl) },
                                contentScale = ContentScale.Crop,
                            )
                        }
                    }
                }
            }
        }
    }
}

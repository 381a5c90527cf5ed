package com.dranozo.messenger.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.BiasAlignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.dranozo.messenger.api.AvatarCrop
import com.dranozo.messenger.api.Session
import com.dranozo.messenger.api.User

private val OnlineGreen = Color(0xFF2FBF71)

/** "#rrggbb" (or "#aarrggbb") to a colour; anything unparsable gets the default avatar colour. */
internal fun parseColor(hex: String): Color =
    runCatching { Color(android.graphics.Color.parseColor(hex)) }.getOrElse { Color(0xFF3BA9C9) }

/** A user's avatar; a missing user (chat not loaded yet) shows a neutral circle. */
@Composable
fun UserAvatar(user: User?, size: Dp, online: Boolean) {
    Avatar(
        name = user?.displayName.orEmpty(),
        color = user?.avatarColor ?: "#3ba9c9",
        size = size,
        online = online,
        avatarUrl = user?.avatarUrl,
        crop = user?.avatarCrop ?: AvatarCrop(),
    )
}

/**
 * Coloured circle with initials; the photo, when there is one, covers it, framed by the crop the
 * owner chose (centre x/y in fractions of the photo, zoom 1..3). The online dot sits bottom-right.
 */
@Composable
fun Avatar(
    name: String,
    color: String,
    size: Dp,
    online: Boolean,
    avatarUrl: String? = null,
    crop: AvatarCrop = AvatarCrop(),
) {
    // Stored URLs are server-relative ("/media/…"); the callers pass them as they are.
    val url = avatarUrl?.takeIf { it.isNotBlank() }
        ?.let { if (it.startsWith("http")) it else Session.baseUrl.trimEnd('/') + it }
    Box(Modifier.size(size)) {
        Box(
            Modifier.fillMaxSize().clip(CircleShape).background(parseColor(color)),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                initials(name),
                color = Color.White,
                fontSize = (size.value * 0.38f).sp,
                fontWeight = FontWeight.SemiBold,
            )
            if (url != null) {
                AsyncImage(
                    model = url,
                    contentDescription = null,
                    contentScale = ContentScale.Crop,
                    alignment = BiasAlignment(crop.x * 2f - 1f, crop.y * 2f - 1f),
                    modifier = Modifier.fillMaxSize().graphicsLayer {
                        scaleX = crop.zoom
                        scaleY = crop.zoom
                        transformOrigin = TransformOrigin(crop.x, crop.y)
                    },
                )
            }
        }
        if (online) {
            Box(
                Modifier
                    .align(Alignment.BottomEnd)
                    .size(size * 0.26f)
                    .clip(CircleShape)
                    .background(OnlineGreen)
                    .border(size * 0.04f, MaterialTheme.colorScheme.surface, CircleShape)
                    // Read out by TalkBack, since the dot alone carries the presence.
                    .semantics { contentDescription = "в сети" },
            )
        }
    }
}

// First letters of the first two words: "Анна Петрова" -> "АП", "bob" -> "B".
private fun initials(name: String): String =
    name.split(' ').filter { it.isNotBlank() }.take(2)
        .joinToString("") { it.first().uppercase() }

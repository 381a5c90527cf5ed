/*
 * Draws one tappable circle for each entry of avatarColors inside a flow row, and rings the circle
 * that matches the current avatarColor. A tap launches Api.updateProfile with that color on the
 * given scope. On success the returned user goes to applyUser and a status message is set; on
 * failure the message goes to error.
 */
package com.dranozo.messenger.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.dranozo.messenger.api.Api
import com.dranozo.messenger.api.User
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun FlowRowScope.AvatarColorSwatches(
    avatarColor: MutableState<String>,
    scope: CoroutineScope,
    isMe: Boolean,
    user: MutableState<User?>,
    displayName: MutableState<String>,
    status: MutableState<String>,
    error: MutableState<String>,
) {
    avatarColors.forEach { hex ->
        val selected = avatarColor.value.equals(hex, ignoreCase = true)
        // Only the selected swatch chains a 3 dp border, while the others chain an empty Modifier,
        // so every circle keeps its 34 dp size.
        Box(
            Modifier.size(34.dp).clip(CircleShape).background(parseColor(hex))
                .then(
                    if (selected) Modifier.border(3.dp,
                        MaterialTheme.colorScheme.onSurface, CircleShape)
                    else Modifier
                )
                .clickable {
                    // avatarColor is not changed before the request, so the ring moves only if
                    // applyUser changes it after success.
                    scope.launch {
                        // runCatching routes any thrown exception to onFailure, and an exception
                        // without a message falls back to a fixed text.
                        runCatching { Api.updateProfile(avatarColor = hex) }
                            .onSuccess {
                                applyUser(isMe, user, displayName, avatarColor, it)
                                status.value = "Цвет обновлён"
                            }
                            .onFailure { error.value = it.message ?: "Не удалось сохранить" }
                    }
                },
        )
    }
}

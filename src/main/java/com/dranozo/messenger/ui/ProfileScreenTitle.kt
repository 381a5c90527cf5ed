/*
 * Picks the profile screen's title from isMe: one text for the user's own profile and another for
 * anyone else's.
 */
package com.dranozo.messenger.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

class ProfileScreenTitle(
    private val isMe: Boolean,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text(if (isMe) "Мой профиль" else "Профиль")
    }
}

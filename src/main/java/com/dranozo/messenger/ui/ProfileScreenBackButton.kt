/*
 * Back arrow for the profile screen's top bar; an instance can be passed wherever a composable
 * lambda is expected, and a tap runs onBack.
 */
package com.dranozo.messenger.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

class ProfileScreenBackButton(
    private val onBack: () -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The second Icon argument is the content description that accessibility services read
        // aloud.
        IconButton(onClick = onBack) { Icon(Icons.Default.ArrowBack, "Назад") }
    }
}

/*
 * Numbers poll options from one, so index 0 shows the option word followed by 1.
 */
package com.dranozo.messenger.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun PollOptionLabel(index: Int) {
    Text("${PollStr.option} ${index + 1}")
}

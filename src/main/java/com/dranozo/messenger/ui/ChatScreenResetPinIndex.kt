package com.dranozo.messenger.ui

import androidx.compose.runtime.MutableIntState
import com.dranozo.messenger.api.Message

// Falls back to the first pin once the index runs past the pinned list.
internal fun chatScreenResetPinIndex(pins: List<Message>, pinIdx: MutableIntState) {
    // For example, index 3 with 3 pins becomes 0, and any index resets when pins is empty.
    if (pinIdx.intValue >= pins.size) pinIdx.intValue = 0
}

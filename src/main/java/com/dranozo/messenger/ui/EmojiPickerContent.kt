/*
 * Connects EmojiPicker to the chat draft. A picked emoji is appended to the draft and then
 * onInputFocused runs. A chosen sticker sets emojiOpen to false before it is passed on.
 */
package com.dranozo.messenger.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.dranozo.messenger.api.StickerItem
import com.dranozo.messenger.api.StickerPack

internal class EmojiPickerContent(
    private val onDraftChange: (String) -> Unit,
    private val draft: String,
    private val onInputFocused: () -> Unit,
    private val stickerPacks: List<StickerPack>,
    private val onSendSticker: (StickerItem) -> Unit,
    private val emojiOpen: MutableState<Boolean>,
) {
    @Composable
    fun invoke(scope: AnimatedVisibilityScope) {
        // The draft is captured when this object is built, so onPick appends to that snapshot. For
        // example, draft "hi" plus a picked "😀" sends "hi😀" to onDraftChange.
        EmojiPicker(
            onPick = {
                onDraftChange(draft + it)
                onInputFocused()
            },
            stickerPacks = stickerPacks,
            onSendSticker = {
                emojiOpen.value = false
                onSendSticker(it)
            }
        )
    }
}

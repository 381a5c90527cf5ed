package com.dranozo.messenger.ui

import androidx.compose.runtime.Composer

// Re-invokes the input bar composable with its captured arguments when it has to recompose.
class ChatInputBarRestartLambda(
    private val text: String,
    private val onTextChange: (String) -> Unit,
    private val editing: Boolean,
    private val recordingSince: Long,
    private val level: Float,
    private val onSend: () -> Unit,
    private val onAttach: () -> Unit,
    private val onEmoji: () -> Unit,
    private val onMicStart: () -> Unit,
    private val onMicStop: () -> Unit,
    private val onMicCancel: () -> Unit,
    private val onCancelReply: () -> Unit,
    private val onCancelEdit: () -> Unit,
    private val onInputFocused: () -> Unit,
    private val quoted: List<*>,
    private val onQuoteClick: (Int) -> Unit,
    private val changedFlags: Int,
    private val changedFlags1: Int,
    private val defaultFlags: Int,
) : (Composer, Int) -> Unit {
    /**
     * Compose calls this to recompose. Each captured value, including the list and the three flag
     * ints, is passed through unchanged in declared order, then the composer and this pass's
     * changed mask.
     */
    override fun invoke(composer: Composer, changed: Int) {
        compiledChatInputBar(text, onTextChange, editing, recordingSince, level, onSend, onAttach, onEmoji, onMicStart, onMicStop, onMicCancel, onCancelReply, onCancelEdit, onInputFocused, quoted, onQuoteClick, changedFlags, changedFlags1, defaultFlags, composer, changed)
    }
}

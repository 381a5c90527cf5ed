package com.dranozo.messenger.ui

import androidx.compose.runtime.Composer
import com.dranozo.messenger.api.Media
import com.dranozo.messenger.api.Message

// Re-invokes the message composable with its captured arguments when it has to recompose.
class MessageBubbleRestartLambda(
    private val message: Message,
    private val mine: Boolean,
    private val senderRead: Boolean,
    private val onEdit: () -> Unit,
    private val onReply: () -> Unit,
    private val onForward: () -> Unit,
    private val onPin: () -> Unit,
    private val onInfo: () -> Unit,
    private val onDelete: () -> Unit,
    private val onOpenMedia: (Media) -> Unit,
    private val onImage: (String) -> Unit,
    private val onVote: (List<Int>) -> Unit,
    private val onClosePoll: () -> Unit,
    private val changedFlags: Int,
    private val changedFlags1: Int,
    private val defaultFlags: Int,
) : (Composer, Int) -> Unit {
    /**
     * Compose calls this to recompose; every captured value is passed back in the composable's
     * declared order, followed by the composer and the changed mask for this pass.
     */
    override fun invoke(composer: Composer, changed: Int) {
        compiledMessageBubble(message, mine, senderRead, onEdit, onReply, onForward, onPin, onInfo, onDelete, onOpenMedia, onImage, onVote, onClosePoll, changedFlags, changedFlags1, defaultFlags, composer, changed)
    }
}

package com.dranozo.messenger.ui

import androidx.compose.runtime.Composer

// Re-invokes the text content composable with its captured arguments when it has to recompose.
class ChatScreenContent33Lambda(
    private val text: String,
    private val onTextChange: (String) -> Unit,
    private val flag: Boolean,
    private val longValue: Long,
    private val floatValue: Float,
    private val action: () -> Unit,
    private val action1: () -> Unit,
    private val action2: () -> Unit,
    private val action3: () -> Unit,
    private val action4: () -> Unit,
    private val action5: () -> Unit,
    private val action6: () -> Unit,
    private val action7: () -> Unit,
    private val action8: () -> Unit,
    private val items: List<*>,
    private val handler: (Int) -> Unit,
    private val flags: Int,
    private val flags1: Int,
    private val flags2: Int,
) : (Composer, Int) -> Unit {
    /**
     * Compose calls this to recompose. Each captured value, including the list and the three flag
     * ints, is passed through unchanged in declared order, then the composer and this pass's
     * changed mask.
     */
    override fun invoke(composer: Composer, changed: Int) {
        return chatScreenContent33(text, onTextChange, flag, longValue, floatValue, action, action1, action2, action3, action4, action5, action6, action7, action8, items, handler, flags, flags1, flags2, composer, changed)
    }
}

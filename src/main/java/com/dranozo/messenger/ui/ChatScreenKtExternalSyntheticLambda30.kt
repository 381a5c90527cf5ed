package com.dranozo.messenger.ui

import androidx.compose.runtime.Composer
import com.dranozo.messenger.api.Media
import com.dranozo.messenger.api.Message

// Re-invokes the message composable with its captured arguments when it has to recompose.
class ChatScreenContent30Lambda(
    private val message: Message,
    private val flag: Boolean,
    private val flag1: Boolean,
    private val action: () -> Unit,
    private val action1: () -> Unit,
    private val action2: () -> Unit,
    private val action3: () -> Unit,
    private val action4: () -> Unit,
    private val action5: () -> Unit,
    private val handler: (Media) -> Unit,
    private val handler1: (String) -> Unit,
    private val handler2: (List<Int>) -> Unit,
    private val action6: () -> Unit,
    private val flags: Int,
    private val flags1: Int,
    private val flags2: Int,
) : (Composer, Int) -> Unit {
    /**
     * Compose calls this to recompose; every captured value is passed back in the composable's
     * declared order, followed by the composer and the changed mask for this pass.
     */
    override fun invoke(composer: Composer, changed: Int) {
        return chatScreenContent30(message, flag, flag1, action, action1, action2, action3, action4, action5, handler, handler1, handler2, action6, flags, flags1, flags2, composer, changed)
    }
}

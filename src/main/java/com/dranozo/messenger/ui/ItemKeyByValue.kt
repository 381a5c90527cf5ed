package com.dranozo.messenger.ui

import com.dranozo.messenger.api.Message

/**
 * LazyListScope.items key block — looks up the item by index and applies it to [key].
 */
internal class ItemKeyByValue(
    private val key: (Message) -> Any,
    private val items: List<Message>,
) : (Int) -> Any {
    /**
     * Only the message, not its index, reaches key; index must lie within items.
     */
    override fun invoke(index: Int): Any = key(items[index])
}

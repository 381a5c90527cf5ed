package com.dranozo.messenger.ui

import com.dranozo.messenger.api.Message

/** LazyListScope.itemsIndexed key block — looks up the message by index and applies it to [key]. */
internal class IndexedItemKey(
    private val key: (Int, Message) -> Any,
    private val items: List<Message>,
) : (Int) -> Any {
    /**
     * The key receives both the position and the message there; idx must lie within items.
     */
    override fun invoke(idx: Int): Any = key(idx, items[idx])
}

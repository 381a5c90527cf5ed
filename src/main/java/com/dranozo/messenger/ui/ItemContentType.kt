package com.dranozo.messenger.ui

import com.dranozo.messenger.api.Message

/** items contentType block — looks up the item by index and applies it to [contentType]. */
internal class ItemContentType(
    private val contentType: (Message) -> Any?,
    private val items: List<Message>,
) : (Int) -> Any? {
    /**
     * The type comes from the message alone; index must lie within items.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}

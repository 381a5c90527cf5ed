package com.dranozo.messenger.ui

import com.dranozo.messenger.api.Message

/**
 * contentType block. Looks up the item by index and always returns null.
 */
internal class IndexedItemNoContentType(
    private val items: List<Message>,
) : (Int) -> Any? {
    override fun invoke(idx: Int): Any? {
        // The lookup still throws for an idx outside items before null is returned.
        items[idx]
        return null
    }
}

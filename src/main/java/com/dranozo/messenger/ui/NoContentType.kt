package com.dranozo.messenger.ui

import com.dranozo.messenger.api.Message

/** LazyListScope.items default contentType block — always returns null. */
internal object NoContentType : (Message) -> Any? {
    /**
     * Returning null for every message gives them all one shared content type.
     */
    override fun invoke(message: Message): Any? = null
}

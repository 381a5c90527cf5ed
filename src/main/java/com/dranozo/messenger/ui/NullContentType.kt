package com.dranozo.messenger.ui

/** Chat screen: default content type of the image preview list items. */
internal object NullContentType : Function1<Any?, Any?> {
    /**
     * Every item gets null, so all items share one content type.
     */
    override operator fun invoke(item: Any?): Any? = null
}

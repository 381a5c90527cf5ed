package com.dranozo.messenger.ui

/** Chat screen: content type of the image preview list item at an index. */
internal class ItemContentTypeLookup(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    /**
     * Turns an index into its item, then asks contentType for that item's type.
     */
    override operator fun invoke(index: Int): Any? = contentType.invoke(items[index])
}

package com.dranozo.messenger.ui

/** Chat screen: key of the image preview list item at an index. */
internal class ItemKeyLookup(
    private val key: Function1<Any?, *>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    /**
     * Turns an index into its item, then asks key for that item's key.
     */
    override operator fun invoke(index: Int): Any? = key.invoke(items[index])
}

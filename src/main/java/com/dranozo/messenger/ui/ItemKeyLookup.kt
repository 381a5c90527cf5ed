package com.dranozo.messenger.ui

/** Chat screen: key of the image preview list item at an index. */
internal class ItemKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * Turns an index into its item, then asks key for that item's key.
     * The index must be within items, and key must not return null.
     */
    override operator fun invoke(index: Int): Any = key.invoke(items[index])
}

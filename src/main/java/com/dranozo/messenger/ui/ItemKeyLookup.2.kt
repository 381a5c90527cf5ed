package com.dranozo.messenger.ui

class ItemKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    /**
     * The index must be within items, and key must not return null.
     */
    override fun invoke(index: Int): Any = key(items[index])
}

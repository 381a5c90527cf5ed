package com.dranozo.messenger.ui

/**
 * Chat screen: content type of the image preview list item at an index.
 * Тип содержимого элемента по его индексу.
 */
internal class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Turns an index into its item, then asks contentType for that item's type.
     * An index outside items throws. A null content type is allowed.
     */
    override operator fun invoke(index: Int): Any? = contentType.invoke(items[index])
}

package com.dranozo.messenger.ui

/** Тип содержимого элемента по его индексу. */
class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * An index outside items throws. A null content type is allowed.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}

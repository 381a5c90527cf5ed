package com.dranozo.messenger.ui

/**
 * Chat screen: default content type of the image preview list items.
 * Тип содержимого по умолчанию: для любого элемента null.
 */
internal object NullContentType : (Any?) -> Nothing? {
    /**
     * Every item gets null, so all items share one content type.
     */
    override operator fun invoke(item: Any?): Nothing? = null
}

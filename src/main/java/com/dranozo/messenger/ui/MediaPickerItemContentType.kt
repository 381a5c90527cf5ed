/*
 * Turns a per-item content-type function into an index-based one by passing items[index] to it.
 */
package com.dranozo.messenger.ui

private class MediaPickerItemContentType(
    private val contentType: (PickerMedia) -> Any?,
    private val items: List<PickerMedia>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}

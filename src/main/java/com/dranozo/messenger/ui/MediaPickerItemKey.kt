/*
 * Turns a per-item key function into an index-based one via items[index].
 */
package com.dranozo.messenger.ui

private class MediaPickerItemKey(
    private val key: (PickerMedia) -> Any,
    private val items: List<PickerMedia>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}

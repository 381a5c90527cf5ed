/*
 * Returns null for every picker item, so all items share one content type.
 */
package com.dranozo.messenger.ui

private object MediaPickerDefaultContentType : Function1<PickerMedia, Nothing?> {
    override fun invoke(item: PickerMedia): Nothing? = null
}

package com.dranozo.messenger.ui

/**
 * Behaves exactly like MediaPickerDefaultKeyFirst, returning null for any item.
 */
private object MediaPickerDefaultKeySecond : Function1<PickerMedia, Nothing?> {
    override fun invoke(item: PickerMedia): Nothing? = null
}

package com.dranozo.messenger.ui

import kotlin.jvm.internal.Ref

// True once the given index is past the target index.
internal fun passedIndex(idx: Ref.IntRef): suspend (Int) -> Boolean = { it > idx.element }

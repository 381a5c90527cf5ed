/*
 * Turns a per-item span function into the index-based form a lazy grid uses. The grid's span scope
 * is passed through unchanged.
 */
package com.dranozo.messenger.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

private class MediaPickerItemSpan(
    private val span: (LazyGridItemSpanScope, PickerMedia) -> GridItemSpan,
    private val items: List<PickerMedia>
) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan {
        // An index outside items throws here.
        return span(scope, items[index])
    }
}

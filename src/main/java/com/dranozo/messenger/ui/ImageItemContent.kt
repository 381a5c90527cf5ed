package com.dranozo.messenger.ui

import android.net.Uri

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp

import coil.compose.AsyncImage

/** Chat screen: multi image upload preview thumbnail. */
internal fun ImageItemContent(
    items: List<Uri>,
): @Composable LazyItemScope.(index: Int) -> Unit = { index ->
    val uri = items[index]
    AsyncImage(
        model = uri,
        contentDescription = null,
        modifier = Modifier
            .size(88.dp)
            .clip(RoundedCornerShape(10.dp)),
        contentScale = ContentScale.Crop,
    )
}

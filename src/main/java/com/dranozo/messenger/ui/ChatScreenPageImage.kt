/*
 * Renders page i of the pager by loading current.urls[i] asynchronously with Coil. The image fills
 * the page and is scaled to fit without cropping, so i must be a valid index into urls.
 */
package com.dranozo.messenger.ui

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import coil.compose.AsyncImage

@Composable
fun PagerScope.ChatScreenPageImage(
    current: ImageViewer,
    i: Int
) {
    val url = current.urls[i]
    AsyncImage(
        model = url,
        contentDescription = null,
        modifier = Modifier.fillMaxSize(),
        contentScale = ContentScale.Fit
    )
}

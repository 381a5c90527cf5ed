/*
 * Callback that passes a Media and the captured Context to openMedia.
 */
package com.dranozo.messenger.ui

import android.content.Context
import com.dranozo.messenger.api.Media
import com.dranozo.messenger.util.openMedia
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Открытие медиавложения. */
internal class OpenMediaAction(
    private val scope: CoroutineScope,
    private val context: Context,
) : (Media) -> Unit {
    override fun invoke(media: Media) {
        // Each call launches its own coroutine, so invoke returns without waiting.
        scope.launch { openMedia(context, media) }
    }
}

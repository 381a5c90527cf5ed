/*
 * Drives a sliding menu by horizontal drags; offset 0 is fully open and hiddenPx fully hidden.
 * Each drag step snaps the offset by the drag delta, and release animates it to one end.
 */
package com.dranozo.messenger.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun PointerInputScope.chatListMenuDrag(
  menuOffset: Animatable<Float, AnimationVector1D>,
  hiddenPx: Float,
  scope: CoroutineScope,
  menuOpenState: MutableState<Boolean>,
) =
  detectHorizontalDragGestures(
    onDragEnd = {
      // Released less than 68% of the way towards hidden: open the menu.
      if (menuOffset.value < hiddenPx * 0.68f) {
        menuOpenState.value = true
        scope.launch { menuOffset.animateTo(0f) }
      } else {
        scope.launch { menuOffset.animateTo(hiddenPx) }
      }
    },
    onHorizontalDrag = { change, delta ->
      change.consume()
      val next =
        (menuOffset.value + delta).coerceIn(0f, hiddenPx)
      scope.launch { menuOffset.snapTo(next) }
    },
  )

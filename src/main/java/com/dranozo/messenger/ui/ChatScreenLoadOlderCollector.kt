/*
 * Each emitted index must pass three guards before a single Store.loadOlder call, with
 * loadingOlder set to true for the duration of that call.
 */
package com.dranozo.messenger.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.dranozo.messenger.data.Store
import kotlinx.coroutines.flow.FlowCollector

// Loads older messages once the list is scrolled to its first items.
internal class ChatScreenLoadOlderCollector(
	private val chatId: Int,
	private val hasMore: State<Map<Int, Boolean>>,
	private val loadingOlder: MutableState<Boolean>
) : FlowCollector<Int> {
	override suspend fun emit(value: Int) {
		// Only indices 0 and 1 go on; for example, 2 returns at once.
		if (value > 1) return
		// A missing or false entry for this chat counts as no older history.
		if (hasMore.value[chatId] != true) return
		// Stops a second load from starting while one is still running.
		if (loadingOlder.value) return
		loadingOlder.value = true
		Store.loadOlder(chatId)
		loadingOlder.value = false
	}
}

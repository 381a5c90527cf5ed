package com.dranozo.messenger.ui

import com.dranozo.messenger.api.Message
import com.dranozo.messenger.data.Store

/**
 * Flips the "all" pin of id, judged by target.pinnedForAll.
 */
internal suspend fun togglePinForAll(target: Message, id: Int) {
    if (target.pinnedForAll) Store.unpinMessage(id, "all") else Store.pinMessage(id, "all")
}

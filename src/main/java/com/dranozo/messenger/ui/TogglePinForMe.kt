package com.dranozo.messenger.ui

import com.dranozo.messenger.api.Message
import com.dranozo.messenger.data.Store

/**
 * Flips the "me" pin of id, judged by target.pinnedForMe.
 */
internal suspend fun togglePinForMe(target: Message, id: Int) {
    if (target.pinnedForMe) Store.unpinMessage(id, "me") else Store.pinMessage(id, "me")
}

/*
 * Every 1.5 seconds, drops typing entries that are 4 seconds or older, writing only when something
 * expired.
 */
package com.dranozo.messenger.data

import kotlinx.coroutines.delay

// Periodically expire typing indicators
internal suspend fun expireTyping() {
    while (true) {
        delay(1500)
        val now = System.currentTimeMillis()
        val current = Store.typing.value
        val active = current.filterValues { now - it < 4000 }
        if (active.size != Store.typing.value.size) Store.typing.value = active
    }
}

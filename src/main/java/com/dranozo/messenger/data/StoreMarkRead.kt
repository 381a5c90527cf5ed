package com.dranozo.messenger.data

import com.dranozo.messenger.api.Api

// Failures of the mark-read request are ignored
internal suspend fun markReadSafely(chatId: Int, last: Int) {
    // The Result is discarded, so callers never learn whether marking succeeded.
    runCatching { Api.markRead(chatId, last) }
}

/*
 * Suspends while Store.deleteMessage runs for the id with "all".
 */
package com.dranozo.messenger.ui

import com.dranozo.messenger.data.Store

internal suspend fun deleteMessageForAll(msgId: Int) {
	Store.deleteMessage(msgId, "all")
}

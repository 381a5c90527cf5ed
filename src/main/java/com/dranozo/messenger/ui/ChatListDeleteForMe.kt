/*
 * Suspends while the store deletes chat id in mode "me".
 */
package com.dranozo.messenger.ui

import com.dranozo.messenger.data.Store

internal suspend fun deleteChatForMe(id: Int) {
  Store.deleteChat(id, "me")
}

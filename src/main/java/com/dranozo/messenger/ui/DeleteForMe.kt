/*
 * Asks Store to delete message id with the "me" scope.
 */
package com.dranozo.messenger.ui

import com.dranozo.messenger.data.Store

internal suspend fun deleteForMe(id: Int) {
    Store.deleteMessage(id, "me")
}

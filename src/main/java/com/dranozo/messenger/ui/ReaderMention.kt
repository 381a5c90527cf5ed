/*
 * Maps a User to "@" plus its username, e.g. "ann" becomes "@ann".
 */
package com.dranozo.messenger.ui

import com.dranozo.messenger.api.User

internal object ReaderMention : (User) -> CharSequence {
    override fun invoke(it: User): CharSequence = "@${it.username}"
}

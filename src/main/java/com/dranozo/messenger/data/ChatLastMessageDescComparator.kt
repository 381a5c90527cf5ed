/*
 * Sorts chats newest first by lastMessageAt, with null timestamps placed last.
 */
package com.dranozo.messenger.data

import com.dranozo.messenger.api.Chat

class ChatLastMessageDescComparator : Comparator<Chat> {
    override fun compare(a: Chat, b: Chat): Int =
        compareValues(b.lastMessageAt, a.lastMessageAt)
}

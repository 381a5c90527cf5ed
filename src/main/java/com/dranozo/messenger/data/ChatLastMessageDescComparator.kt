package com.dranozo.messenger.data

import com.dranozo.messenger.api.Chat

class ChatLastMessageDescComparator : Comparator<Chat> {
    /**
     * Arguments are swapped so chats with the latest lastMessageAt sort first.
     */
    override fun compare(o: Chat, o1: Chat): Int =
        compareValues(o1.lastMessageAt, o.lastMessageAt)
}

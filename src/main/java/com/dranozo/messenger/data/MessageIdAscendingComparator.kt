package com.dranozo.messenger.data

import com.dranozo.messenger.api.Message

/** Сортировка сообщений по возрастанию id. */
class MessageIdAscendingComparator : Comparator<Message> {
    /**
     * Ascending order: lower ids sort first, and equal ids compare as zero.
     */
    override fun compare(a: Message, b: Message): Int = compareValues(a.id, b.id)
}

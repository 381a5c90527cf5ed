package com.dranozo.messenger.data

import com.dranozo.messenger.api.Message

/** Сортировка сообщений по возрастанию id. */
class MessageIdAscendingComparator : Comparator<Message> {
    /**
     * Ascending order: lower ids sort first, and equal ids compare as zero.
     */
    override fun compare(o: Message, o1: Message): Int = compareValues(o.id, o1.id)
}

/*
 * Orders messages by descending id, and equal ids compare as 0.
 */
package com.dranozo.messenger.ui

import com.dranozo.messenger.api.Message

internal class MessageIdDescendingComparator : Comparator<Message> {
	override fun compare(a: Message, b: Message): Int = compareValues(b.id, a.id)
}

/*
 * Builds a chat summary from a JSON object. It nests the peer user, the last message and the
 * pinned messages, each parsed by its own from method.
 */
package com.dranozo.messenger.api

import org.json.JSONObject

data class Chat(
    val id: Int,
    val kind: String, // defaults to 'dm' when absent
    val title: String,
    val lastMessageAt: Long,
    val peer: User?,
    val lastMessage: Message?,
    val lastReadId: Int,
    val peerLastRead: Int,
    val unread: Int,
    /** Pinned messages of this chat. Empty list when nothing pinned. */
    val pinned: List<Message> = emptyList(),
) {
    companion object {
        /**
         * Missing numbers become 0, a missing peer or last message becomes null, and kind falls
         * back to dm. A missing pinned array gives an empty list. Each element of that array must
         * be an object, because getJSONObject throws on anything else.
         */
        fun from(o: JSONObject) = Chat(
            id = o.optInt("id"),
            kind = o.optString("kind", "dm"),
            title = o.optString("title"),
            lastMessageAt = o.optLong("last_message_at"),
            peer = o.optJSONObject("peer")?.let { User.from(it) },
            lastMessage = o.optJSONObject("last_message")?.let { Message.from(it) },
            lastReadId = o.optInt("last_read_id"),
            peerLastRead = o.optInt("peer_last_read"),
            unread = o.optInt("unread"),
            pinned = o.optJSONArray("pinned")?.let { arr ->
                (0 until arr.length()).map { Message.from(arr.getJSONObject(it)) }
            } ?: emptyList(),
        )
    }
}

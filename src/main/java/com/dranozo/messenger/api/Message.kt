/*
 * Message holds one chat message built from a server JSON object. Its companion's from reads each
 * field with opt* calls, so a missing key gives zero, false, an empty string or null rather than
 * throwing. Attachments can arrive as a single "media" object, a "media_list" array, or both. The
 * parser keeps media and mediaList in step, and images returns the list, falling back to the
 * single item.
 */
package com.dranozo.messenger.api

import org.json.JSONObject

data class Message(
    val id: Int,
    val chatId: Int,
    val senderId: Int,
    val kind: String,
    val body: String,
    val ciphertext: String = "",
    val e2eV: Int = 0,
    val createdAt: Long,
    val editedAt: Long = 0,
    val deleted: Boolean,
    val reply: ReplyRef?,
    val media: Media?,
    val mediaList: List<Media> = emptyList(),
    val forwardedFrom: ForwardedFrom? = null,
    val pinnedForMe: Boolean = false,
    val pinnedForAll: Boolean = false,
    val poll: Poll? = null,
    val sticker: StickerItem? = null,
    val pending: Boolean = false
) {
    /** Вложения сообщения: альбом либо одиночное медиа. */
    val images: List<Media>
        get() = if (mediaList.isNotEmpty()) mediaList else listOfNotNull(media)

    companion object {
        fun from(o: JSONObject): Message {
            val single = Media.from(o.optJSONObject("media"))
            val ml = o.optJSONArray("media_list")
            // With no "media_list" or an empty one, the list holds just the single media, or
            // nothing. Otherwise any entry for which Media.from returns null is skipped: three
            // entries with one null give a list of two.
            val list = if (ml == null || ml.length() == 0) listOfNotNull(single)
                       else (0 until ml.length()).mapNotNull { Media.from(ml.optJSONObject(it)) }
            // When only "media_list" is sent, media takes the first list entry, so code that reads
            // media alone still finds an attachment.
            return Message(
                id = o.optInt("id"),
                chatId = o.optInt("chat_id"),
                senderId = o.optInt("sender_id"),
                kind = o.optString("kind", "text"),
                body = o.optString("body"),
                ciphertext = o.optString("ciphertext"),
                e2eV = o.optInt("e2e_v"),
                createdAt = o.optLong("created_at"),
                editedAt = o.optLong("edited_at"),
                deleted = o.optBoolean("deleted"),
                reply = ReplyRef.from(o.optJSONObject("reply_to")),
                media = single ?: list.firstOrNull(),
                mediaList = list,
                forwardedFrom = ForwardedFrom.from(o.optJSONObject("forwarded_from")),
                pinnedForMe = o.optBoolean("pinned_for_me"),
                pinnedForAll = o.optBoolean("pinned_for_all"),
                poll = Poll.from(o.optJSONObject("poll")),
                // Без объекта "sticker" стикер восстанавливается из тела сообщения вида "набор/имя"
                sticker = StickerItem.from(o.optJSONObject("sticker")) ?: run {
                    // A key is taken only when kind is "sticker" and body contains a slash. This
                    // kind check has no "text" default, so a missing kind gives no sticker.
                    val key = o.optString("body").takeIf { o.optString("kind") == "sticker" && it.contains("/") }
                    // The image path comes from body: "cats/smile" gives
                    // "/stickers/cats/smile.png".
                    key?.let { StickerItem(it, "", "Стикер", emptyList(), "/stickers/$it.png") }
                }
            )
        }
    }
}

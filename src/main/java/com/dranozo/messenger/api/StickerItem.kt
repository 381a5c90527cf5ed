/*
 * Builds one sticker from a JSON object and resolves its image path against Session.baseUrl.
 */
package com.dranozo.messenger.api

import org.json.JSONObject

data class StickerItem(
    val id: String,
    val emoji: String,
    val label: String,
    val keywords: List<String>,
    val url: String,
    val packId: String = "",
    val packTitle: String = "",
) {
    val absoluteUrl: String
        get() = if (url.startsWith("http")) url else Session.baseUrl.trimEnd('/') + url

    companion object {
        fun from(o: JSONObject?, packId: String = "", packTitle: String = ""): StickerItem? {
            if (o == null) return null
            // A missing keywords array gives an empty list, and blank entries are dropped.
            val keywords = o.optJSONArray("keywords")?.let { arr ->
                (0 until arr.length()).map { arr.optString(it) }.filter { it.isNotBlank() }
            }.orEmpty()
            val id = o.optString("id")
            return StickerItem(
                id = id,
                emoji = o.optString("emoji"),
                label = o.optString("label"),
                keywords = keywords,
                url = o.optString("url").ifBlank {
                    // With no url, an id such as "pack/cat" yields "/stickers/pack/cat.png", while
                    // an id without a slash leaves url empty.
                    if (id.contains("/")) "/stickers/$id.png" else ""
                },
                packId = o.optString("pack_id").ifBlank { packId },
                packTitle = o.optString("pack_title").ifBlank { packTitle },
            )
        }
    }
}

/*
 * Parses a pack and its stickers array, passing the pack id and title down so that each
 * StickerItem can fall back to them.
 */
package com.dranozo.messenger.api

import org.json.JSONObject

data class StickerPack(
    val id: String,
    val title: String,
    val stickers: List<StickerItem>,
) {
    companion object {
        fun from(o: JSONObject): StickerPack {
            val packId = o.optString("id")
            val title = o.optString("title")
            val arr = o.optJSONArray("stickers")
            val stickers = if (arr != null) {
                (0 until arr.length()).mapNotNull { i ->
                    StickerItem.from(arr.optJSONObject(i), packId, title)
                }
            } else {
                // A missing stickers array yields an empty pack instead of an error.
                emptyList()
            }
            return StickerPack(packId, title, stickers)
        }
    }
}

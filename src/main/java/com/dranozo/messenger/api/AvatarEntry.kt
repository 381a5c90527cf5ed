/*
 * Holds one uploaded avatar parsed from JSON and turns its url, which may be only a path, into a
 * full address for display.
 */
package com.dranozo.messenger.api

import org.json.JSONObject

/**
 * One avatar a user has uploaded.
 */
data class AvatarEntry(
    val id: Int,
    val mediaId: Int,
    /** Relative or absolute. Prefer [absoluteUrl] when rendering. */
    val url: String,
    val createdAt: Long,
    val crop: AvatarCrop = AvatarCrop(),
) {
    /**
     * A url starting with http is used as is. Otherwise trailing slashes are cut from
     * Session.baseUrl before the path is appended, so a base ending in '/' joined to '/a.png'
     * keeps a single slash.
     */
    val absoluteUrl: String
        get() = if (url.startsWith("http")) url
        else Session.baseUrl.trimEnd('/') + url

    companion object {
        /**
         * Missing numbers become 0. A JSON null url, which optString returns as the text null,
         * becomes an empty string.
         */
        fun from(o: JSONObject) = AvatarEntry(
            id = o.optInt("id"),
            mediaId = o.optInt("media_id"),
            url = o.optString("url").let { if (it == "null") "" else it },
            createdAt = o.optLong("created_at"),
            crop = AvatarCrop.from(o.optJSONObject("crop")),
        )
    }
}

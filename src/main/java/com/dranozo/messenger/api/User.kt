/*
 * Models a messenger user built from server JSON. The companion parser fills in defaults for
 * missing fields and for literal "null" strings, and the computed avatar property resolves
 * relative avatar paths against the session base URL.
 */
package com.dranozo.messenger.api

import org.json.JSONObject

data class User(
    val id: Int,
    val username: String,
    val displayName: String,
    val avatarColor: String,
    val avatarUrl: String,
    val avatarCrop: AvatarCrop = AvatarCrop(),
    val isAdmin: Boolean,
    val online: Boolean,
    val lastSeen: Long,
    val chatId: Int? = null,
    val gender: String = "",        // "male" | "female" | ""
    val birthDate: String = "",
    val showAge: Boolean = true,
    val age: Int? = null,
) {
    /**
     * A blank avatarUrl yields null, and values starting with "http" pass through unchanged;
     * otherwise trailing slashes are trimmed from the base, so base "x/" plus "/a.png" gives
     * "x/a.png".
     */
    val absoluteAvatarUrl: String? get() {
        val u = avatarUrl.takeIf { it.isNotBlank() } ?: return null
        return if (u.startsWith("http")) u else Session.baseUrl.trimEnd('/') + u
    }

    companion object {
        /**
         * Absent keys get the opt defaults (0, false, empty); chatId and age stay null when absent
         * or JSON null, showAge defaults to true, and any unknown gender becomes empty.
         */
        fun from(o: JSONObject): User = User(
            id = o.optInt("id"),
            username = o.optString("username"),
            displayName = o.optString("display_name").ifBlank { o.optString("username") },
            avatarColor = o.optString("avatar_color").ifBlank { "#3ba9c9" },
            avatarUrl = o.optString("avatar_url").let { if (it == "null") "" else it },
            avatarCrop = AvatarCrop.from(o.optJSONObject("avatar_crop")),
            isAdmin = o.optBoolean("is_admin"),
            online = o.optBoolean("online"),
            lastSeen = o.optLong("last_seen"),
            chatId = if (o.has("chat_id") && !o.isNull("chat_id")) o.optInt("chat_id") else null,
            gender = o.optString("gender").let { if (it == "male" || it == "female") it else "" },
            birthDate = o.optString("birth_date").let { if (it == "null") "" else it },
            showAge = if (o.has("show_age") && !o.isNull("show_age")) o.optBoolean("show_age", true) else true,
            age = if (o.has("age") && !o.isNull("age")) o.optInt("age") else null,
        )
    }
}

/*
 * Maps a voter JSON object to display fields, falling back to the username and a fixed colour when
 * those are blank.
 */
package com.dranozo.messenger.api

import org.json.JSONObject

/** One voter on a poll option. */
data class PollVoter(
    val id: Int,
    val username: String,
    val displayName: String,
    val avatarColor: String,
    val avatarUrl: String
) {
    companion object {
        fun from(o: JSONObject): PollVoter {
            // optString turns a JSON null into the text "null", so that text becomes an empty URL
            // below.
            val url = o.optString("avatar_url")
            return PollVoter(
                id = o.optInt("id"),
                username = o.optString("username"),
                displayName = o.optString("display_name").ifBlank { o.optString("username") },
                avatarColor = o.optString("avatar_color").ifBlank { "#3ba9c9" },
                avatarUrl = if (url == "null") "" else url
            )
        }
    }
}

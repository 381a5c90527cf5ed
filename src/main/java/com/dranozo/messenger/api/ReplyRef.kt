/*
 * Reads a reply's reference to its quoted message from JSON; a null object gives null, and missing
 * fields become 0 or empty strings.
 */
package com.dranozo.messenger.api

import org.json.JSONObject

data class ReplyRef(
    val id: Int,
    val senderId: Int,
    val kind: String,
    val preview: String
) {
    companion object {
        fun from(o: JSONObject?): ReplyRef? {
            if (o == null) return null
            return ReplyRef(
                id = o.optInt("id"),
                senderId = o.optInt("sender_id"),
                kind = o.optString("kind"),
                preview = o.optString("preview")
            )
        }
    }
}

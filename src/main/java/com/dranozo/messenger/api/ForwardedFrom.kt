/*
 * Parses where a forwarded message came from, with a nullable sender.
 */
package com.dranozo.messenger.api

import org.json.JSONObject

data class ForwardedFrom(val messageId: Int, val sender: User?) {
    companion object {
        fun from(o: JSONObject?): ForwardedFrom? {
            // A null input gives a null result, so optJSONObject output can be passed in directly.
            if (o == null) return null
            return ForwardedFrom(
                messageId = o.optInt("message_id"),
                sender = o.optJSONObject("sender")?.let { User.from(it) },
            )
        }
    }
}

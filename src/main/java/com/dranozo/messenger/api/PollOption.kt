/*
 * Parses one poll option with its tally and voter list from JSON, and voter entries that are not
 * objects are skipped by mapNotNull rather than failing the parse.
 */
package com.dranozo.messenger.api

import org.json.JSONObject

data class PollOption(
    val id: Int,
    val text: String,
    val votes: Int = 0,
    val percent: Int = 0,
    val chosen: Boolean = false,
    val voters: List<PollVoter> = emptyList()
) {
    companion object {
        fun from(o: JSONObject): PollOption {
            val arr = o.optJSONArray("voters")
            val voters = if (arr == null) emptyList() else (0 until arr.length()).mapNotNull { i ->
                arr.optJSONObject(i)?.let { PollVoter.from(it) }
            }
            return PollOption(
                id = o.optInt("id"),
                text = o.optString("text"),
                votes = o.optInt("votes"),
                percent = o.optInt("percent"),
                chosen = o.optBoolean("chosen"),
                voters = voters
            )
        }
    }
}

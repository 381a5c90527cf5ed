/*
 * Builds a poll snapshot from a JSON object, with each option parsed by PollOption.from and the
 * user's own choices kept as a list of option ids. Missing fields take the opt* defaults (empty,
 * 0, false), except anonymous, which defaults to true.
 */
package com.dranozo.messenger.api

import org.json.JSONObject

data class Poll(
    val question: String,
    val multiple: Boolean = false,
    val anonymous: Boolean = true,
    val closed: Boolean = false,
    val totalVoters: Int = 0,
    val voted: Boolean = false,
    val myOptionIds: List<Int> = emptyList(),
    val options: List<PollOption> = emptyList()
) {
    companion object {
        fun from(o: JSONObject?): Poll? {
            if (o == null) return null
            val arr = o.optJSONArray("options")
            // getJSONObject throws if an entry is not an object, so one such entry fails the whole
            // poll, while PollOption drops such voter entries instead.
            val opts = if (arr == null) emptyList() else MutableList(arr.length()) { i -> PollOption.from(arr.getJSONObject(i)) }
            val mine = o.optJSONArray("my_option_ids")
            val mineIds = if (mine == null) emptyList() else MutableList(mine.length()) { i -> mine.optInt(i) }
            return Poll(
                question = o.optString("question"),
                multiple = o.optBoolean("multiple"),
                anonymous = o.optBoolean("anonymous", true),
                closed = o.optBoolean("closed"),
                totalVoters = o.optInt("total_voters"),
                voted = o.optBoolean("voted"),
                myOptionIds = mineIds,
                options = opts
            )
        }
    }
}

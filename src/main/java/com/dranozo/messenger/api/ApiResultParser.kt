/*
 * Captures one request's arguments and, when invoked with a JSON answer, hands everything to
 * Api.parseResult, so it fits wherever a (JSONObject?) -> Any? is expected.
 */
package com.dranozo.messenger.api

import org.json.JSONObject

class ApiResultParser(
    val path: String?,
    val method: String?,
    val ids: List<*>?,
    val userId: Int?,
    val name: String?,
    val retries: Int,
    val chatId: Int?,
    val body: JSONObject?,
    val offset: Int?
): Function1<JSONObject?, Any?> {
    override fun invoke(json: JSONObject?): Any? = Api.parseResult(path, method, ids, userId, name, retries, chatId, body, offset, json)
}

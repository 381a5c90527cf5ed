/*
 * Routes each JSON event from a flow straight into Store.handle.
 */
package com.dranozo.messenger.data

import kotlinx.coroutines.flow.FlowCollector
import org.json.JSONObject

internal object StoreEventCollector : FlowCollector<JSONObject> {
    override suspend fun emit(value: JSONObject) { Store.handle(value) }
}

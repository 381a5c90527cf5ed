/*
 * Passes each Realtime event to Store.handle until the flow ends.
 */
package com.dranozo.messenger.data

import com.dranozo.messenger.api.Realtime

internal suspend fun collectRealtimeEvents() = Realtime.events.collect(StoreEventCollector)

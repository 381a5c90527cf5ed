/*
 * Avatar crop given as a centre point (x and y in 0..1, centred by default) and a zoom (1..3,
 * default 1). from clamps parsed values into those ranges, so zoom 5 becomes 3, and null gives the
 * defaults.
 */
package com.dranozo.messenger.api

import org.json.JSONObject
import kotlin.ranges.coerceIn

data class AvatarCrop(
    val x: Float = 0.5f,
    val y: Float = 0.5f,
    val zoom: Float = 1f
) {
    companion object {
        fun from(o: JSONObject?): AvatarCrop {
            if (o == null) return AvatarCrop()
            return AvatarCrop(
                x = o.optDouble("x", 0.5).toFloat().coerceIn(0f, 1f),
                y = o.optDouble("y", 0.5).toFloat().coerceIn(0f, 1f),
                zoom = o.optDouble("zoom", 1.0).toFloat().coerceIn(1f, 3f)
            )
        }
    }
}

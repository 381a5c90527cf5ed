package com.dranozo.messenger.api

import org.json.JSONArray
import org.json.JSONObject

/** Eine Datei-Anlage vom Server. */
data class Media(
    val id: Int,
    val name: String,
    val mime: String,
    val size: Long,
    val durationMs: Int,
    val width: Int,
    val height: Int,
    val url: String,
    val transcript: String = "",
    val encrypted: Boolean = false,
    /** Sprach-Wellenform vom Server, Pegel jeweils 0.0..1.0; leer, wenn keine geliefert wird. */
    val waveform: List<Float> = emptyList(),
) {
    /**
     * Trailing slashes are trimmed off the base so that a url starting with "/" does not produce a
     * double slash.
     */
    val absoluteUrl: String get() = Session.baseUrl.trimEnd('/') + url

    companion object {
        /**
         * A null object gives null; missing fields fall back to the opt defaults 0, "" or false.
         */
        fun from(o: JSONObject?): Media? = o?.let {
            Media(
                it.optInt("id"),
                it.optString("name"),
                it.optString("mime"),
                it.optLong("size"),
                it.optInt("duration_ms"),
                it.optInt("width"),
                it.optInt("height"),
                it.optString("url"),
                it.optString("transcript"),
                it.optBoolean("encrypted"),
                parseWaveform(it),
            )
        }

        /**
         * Toleriert alles, was eine Kurve sein könnte: echtes Array, JSON-String
         * oder abwesend. Nicht-nummerische Einträge werden als 0 gewertet; bei
         * einem Fehler kommt eine leere Liste zurück.
         */
        private fun parseWaveform(o: JSONObject): List<Float> {
            if (!o.has("waveform") || o.isNull("waveform")) return emptyList()
            return try {
                // Entries are clamped, so 1.4 becomes 1.0 and a non-number becomes 0.
                val arr = when (val raw = o.get("waveform")) {
                    is JSONArray -> raw
                    is String -> if (raw.isBlank() || raw == "null") return emptyList()
                                 else JSONArray(raw)
                    else -> return emptyList()
                }
                (0 until arr.length()).map {
                    (arr.get(it) as? Number)?.toFloat()?.coerceIn(0f, 1f) ?: 0f
                }
            } catch (_: Exception) {
                // A malformed waveform string only empties the curve and does not fail the whole
                // Media parse.
                emptyList()
            }
        }
    }
}

package com.dranozo.messenger.api

import org.json.JSONObject

/**
 * Ein Gerät einer User-ID mit seinen öffentlichen Schlüsseln, wie der Server
 * sie ausliefert.
 */
data class KeyDevice(
    val deviceId: String,
    val identityPub: String,
    val signedPrekeyPub: String,
    val signedPrekeySig: String,
) {
    companion object {
        /**
         * Missing keys become empty strings instead of throwing, so a partial server object still
         * yields a KeyDevice.
         */
        fun from(o: JSONObject) = KeyDevice(
            deviceId = o.optString("device_id"),
            identityPub = o.optString("identity_pub"),
            signedPrekeyPub = o.optString("signed_prekey_pub"),
            signedPrekeySig = o.optString("signed_prekey_sig"),
        )
    }
}

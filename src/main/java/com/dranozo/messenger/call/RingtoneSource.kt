/*
 * Names the two ringtone choices and converts each to and from its stored string key.
 */
package com.dranozo.messenger.call

enum class RingtoneSource {
  APP,
  SYSTEM,
  ;

  val storageKey: String
    get() = when (this) {
      APP -> "app"
      SYSTEM -> "system"
    }

  companion object {
    /**
     * Null or any unrecognised value falls back to APP.
     */
    fun from(raw: String?): RingtoneSource = when (raw) {
      "system" -> SYSTEM
      else -> APP
    }
  }
}

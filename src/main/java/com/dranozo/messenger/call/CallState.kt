/*
 * Models each call phase as one sealed case, so a when over CallState must handle Idle, Outgoing,
 * Incoming, Active and Ended.
 */
package com.dranozo.messenger.call

sealed class CallState {
  object Idle : CallState()

  data class Outgoing(
      val callId: Int,
      val peerId: Int,
      val kind: String,
  ) : CallState()

  data class Incoming(
      val callId: Int,
      val callerId: Int,
      val callerName: String,
      val kind: String,
  ) : CallState()

  /**
   * startedAtMs is read from the wall clock when the instance is built, and copy() keeps that
   * start time.
   */
  data class Active(
      val callId: Int,
      val peerId: Int,
      val kind: String,
      val isCaller: Boolean,
      val connecting: Boolean = true,
      val reconnecting: Boolean = false,
      val startedAtMs: Long = System.currentTimeMillis(),
  ) : CallState()

  data class Ended(val reason: String) : CallState()
}

/*
 * Holds a call's id and status; the callee counts as online unless told otherwise.
 */
package com.dranozo.messenger.api

data class CallInfo(val callId: Int, val status: String, val calleeOnline: Boolean = true)

/*
 * Holds an invite code, a nullable usedBy value and a creation time.
 */
package com.dranozo.messenger.api

data class Invite(val code: String, val usedBy: String?, val createdAt: Long)

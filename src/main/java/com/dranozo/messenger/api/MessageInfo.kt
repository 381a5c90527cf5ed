/*
 * Pairs a message with the users listed as having read it.
 */
package com.dranozo.messenger.api

data class MessageInfo(val message: Message, val readBy: List<User>, val memberCount: Int)

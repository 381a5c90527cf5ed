/*
 * One incoming message's chat id, sender name, preview text and message id.
 */
package com.dranozo.messenger.data

data class Incoming(val chatId: Int, val senderName: String, val preview: String, val messageId: Int)

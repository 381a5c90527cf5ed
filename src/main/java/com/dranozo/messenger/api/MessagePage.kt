package com.dranozo.messenger.api

/**
 * One page of messages, with hasMore telling whether another page exists.
 */
data class MessagePage(val messages: List<Message>, val hasMore: Boolean)

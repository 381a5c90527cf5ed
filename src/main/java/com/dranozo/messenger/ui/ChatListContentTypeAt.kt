/*
 * Turns a per-chat content-type function into one indexed by list position, looking up the chat at
 * that index in items.
 */
package com.dranozo.messenger.ui

import com.dranozo.messenger.api.Chat

internal class ChatListContentTypeAt(
  private val contentType: (Chat) -> Any?,
  private val items: List<Chat>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = contentType(items[index])
}

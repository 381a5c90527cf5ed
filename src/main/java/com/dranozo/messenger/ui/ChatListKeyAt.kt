/*
 * Maps a list index to the key of the chat at that index.
 */
package com.dranozo.messenger.ui

import com.dranozo.messenger.api.Chat

internal class ChatListKeyAt(
  private val key: (Chat) -> Any,
  private val items: List<Chat>,
) : (Int) -> Any {
  override fun invoke(index: Int): Any = key(items[index])
}

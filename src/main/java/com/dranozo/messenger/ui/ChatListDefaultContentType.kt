/*
 * Content-type function that returns null for every item.
 */
package com.dranozo.messenger.ui

internal object ChatListDefaultContentType : (Any) -> Any? {
  override fun invoke(item: Any): Any? = null
}

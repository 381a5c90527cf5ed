/*
 * Keeps per-chat drafts in SharedPreferences under keys like draft_5. Until init runs, get returns
 * empty text and writes are dropped.
 */
package com.dranozo.messenger.data

import android.content.Context
import android.content.SharedPreferences

/** Черновики сообщений по чатам (SharedPreferences). */
object Drafts {
    private var prefs: SharedPreferences? = null

    fun init(context: Context) {
        prefs = context.applicationContext.getSharedPreferences("tsmsg_drafts", Context.MODE_PRIVATE)
    }

    fun get(chatId: Int): String = prefs?.getString(key(chatId), "") ?: ""

    fun set(chatId: Int, text: String) {
        val sp = prefs ?: return
        // Chat ids of zero or below are never stored.
        if (chatId <= 0) return
        sp.edit().apply {
            // Blank text deletes the draft instead of saving whitespace.
            if (text.isBlank()) remove(key(chatId)) else putString(key(chatId), text)
        }.apply()
    }

    fun clear(chatId: Int) {
        val sp = prefs ?: return
        sp.edit().remove(key(chatId)).apply()
    }

    private fun key(chatId: Int) = "draft_$chatId"
}

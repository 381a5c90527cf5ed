/*
 * Persists call settings in private SharedPreferences: the chosen ringtone source, mirrored into a
 * StateFlow for observers, and a rotating index over the bundled ringtones. init must run first;
 * until then setSource does nothing and the rotation always yields the first ringtone.
 */
package com.dranozo.messenger.call

import android.content.Context
import android.content.SharedPreferences
import com.dranozo.messenger.R
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Настройки звонков: источник рингтона и встроенные рингтоны TSMsg,
 * которые выдаются по кругу (1-й → 2-й → 3-й → 1-й…).
 */
object CallPrefs {
    private const val PREFS = "tsmsg_call"
    private const val KEY_SOURCE = "ringtone_source"
    private const val KEY_INDEX = "ringtone_index"

    private val APP_RINGTONES = intArrayOf(
        R.raw.ring_german,
        R.raw.ring_skype,
        R.raw.ring_cat,
    )

    private var prefs: SharedPreferences? = null

    private val _source = MutableStateFlow(RingtoneSource.APP)
    val source: StateFlow<RingtoneSource> = _source.asStateFlow()

    fun init(context: Context) {
        prefs = context.applicationContext
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Восстанавливаем сохранённый источник рингтона.
        _source.value = RingtoneSource.from(prefs?.getString(KEY_SOURCE, "app"))
    }

    fun setSource(source: RingtoneSource) {
        val p = prefs ?: return
        p.edit().putString(KEY_SOURCE, source.storageKey).apply()
        _source.value = source
    }

    /** Следующий рингтон по кругу и сдвиг на один шаг вперёд */
    fun nextAppRingtoneRes(): Int {
        val p = prefs ?: return APP_RINGTONES[0]
        // floorMod wraps any stored value into range, e.g. a stored 3 with three ringtones gives
        // index 0, the first one.
        val index = Math.floorMod(p.getInt(KEY_INDEX, 0), APP_RINGTONES.size)
        // Writes index + 1, so the stored value stays within 1..size and the next read wraps it.
        p.edit().putInt(KEY_INDEX, index + 1).apply()
        return APP_RINGTONES[index]
    }
}

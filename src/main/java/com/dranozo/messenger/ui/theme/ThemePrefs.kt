package com.dranozo.messenger.ui.theme

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

enum class ThemeMode(val storageKey: String) {
    SYSTEM("system"),
    LIGHT("light"),
    DARK("dark"),
    ;

    fun resolveDark(systemDark: Boolean): Boolean = when (this) {
        SYSTEM -> systemDark
        LIGHT -> false
        DARK -> true
    }

    companion object {
        /** Null or unknown values fall back to SYSTEM. */
        fun from(raw: String?): ThemeMode = entries.firstOrNull { it.storageKey == raw } ?: SYSTEM
    }
}

/** Оформление: режим темы и цвета из обоев (Android 12+), хранятся в SharedPreferences. */
object ThemePrefs {
    private const val PREFS = "tsmsg_theme"
    private const val KEY_MODE = "theme_mode"
    private const val KEY_DYNAMIC = "dynamic_color"

    private var prefs: SharedPreferences? = null

    private val _mode = MutableStateFlow(ThemeMode.SYSTEM)
    val mode: StateFlow<ThemeMode> = _mode.asStateFlow()

    private val _dynamicColor = MutableStateFlow(false)
    val dynamicColor: StateFlow<Boolean> = _dynamicColor.asStateFlow()

    fun init(context: Context) {
        prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        _mode.value = ThemeMode.from(prefs?.getString(KEY_MODE, null))
        _dynamicColor.value = prefs?.getBoolean(KEY_DYNAMIC, false) ?: false
    }

    fun setMode(mode: ThemeMode) {
        prefs?.edit()?.putString(KEY_MODE, mode.storageKey)?.apply()
        _mode.value = mode
    }

    fun setDynamicColor(enabled: Boolean) {
        prefs?.edit()?.putBoolean(KEY_DYNAMIC, enabled)?.apply()
        _dynamicColor.value = enabled
    }
}

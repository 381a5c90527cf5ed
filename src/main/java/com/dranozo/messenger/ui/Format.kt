package com.dranozo.messenger.ui

import com.dranozo.messenger.api.User
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

// The server sends created_at, last_message_at and last_seen as Unix seconds.
private fun toLocal(ts: Long) = Instant.ofEpochSecond(ts).atZone(ZoneId.systemDefault())

private val ru = Locale.forLanguageTag("ru")
private val timeFormat = DateTimeFormatter.ofPattern("HH:mm", ru)
private val dayFormat = DateTimeFormatter.ofPattern("d MMMM", ru)
private val dayYearFormat = DateTimeFormatter.ofPattern("d MMMM yyyy", ru)

/** Clock time of a timestamp, e.g. "14:05". */
fun formatTime(ts: Long): String = toLocal(ts).format(timeFormat)

/** "Сегодня", "Вчера", a date in this year ("12 марта") or with the year for older days. */
fun formatDayLabel(ts: Long): String {
    val day = toLocal(ts).toLocalDate()
    val today = LocalDate.now()
    return when {
        day == today -> "Сегодня"
        day == today.minusDays(1) -> "Вчера"
        day.year == today.year -> day.format(dayFormat)
        else -> day.format(dayYearFormat)
    }
}

/** Status line under a user's name: online, or when the user was last seen. */
fun formatLastSeen(user: User?, online: Boolean): String {
    if (online) return "в сети"
    if (user == null) return ""
    val was = when (user.gender) {
        "male" -> "был"
        "female" -> "была"
        else -> "был(а)"
    }
    // 0 means the server has no record of the user's last visit.
    if (user.lastSeen <= 0) return "$was давно"
    val day = formatDayLabel(user.lastSeen)
    val time = formatTime(user.lastSeen)
    return when (day) {
        "Сегодня" -> "$was в сети в $time"
        "Вчера" -> "$was в сети вчера в $time"
        else -> "$was в сети $day"
    }
}

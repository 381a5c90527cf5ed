package com.dranozo.messenger.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.dranozo.messenger.update.AppUpdateManager

/** Ручная проверка обновления; при отсутствии новой версии — текст «У вас последняя версия». */
internal suspend fun checkForUpdate(
    context: Context,
    checking: MutableState<Boolean>,
    status: MutableState<String>,
) {
    // Set first so the button label shows the check in progress.
    checking.value = true
    // A null result means no newer version was found.
    val info = AppUpdateManager.check(context, false)
    checking.value = false
    status.value = if (info == null) "У вас последняя версия" else "Доступна версия ${info.versionName}"
}

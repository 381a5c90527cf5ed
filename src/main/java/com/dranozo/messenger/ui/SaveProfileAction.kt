/*
 * Validates the birth date fields, then saves gender, birth date and age visibility through the
 * API. The user the API returns is written back into the form fields, the session and the global
 * store, and status receives a success or error message.
 */
package com.dranozo.messenger.ui

import androidx.compose.runtime.MutableState
import com.dranozo.messenger.api.Api
import com.dranozo.messenger.api.Session
import com.dranozo.messenger.data.Store

internal class SaveProfileAction(
    private val birthDay: MutableState<String>,
    private val birthMonth: MutableState<String>,
    private val birthYear: MutableState<String>,
    private val status: MutableState<String>,
    private val profileBusy: MutableState<Boolean>,
    private val gender: MutableState<String>,
    private val showAge: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
            // Trimming first means fields holding only spaces count as empty.
            val d = birthDay.value.trim()
            val m = birthMonth.value.trim()
            val y = birthYear.value.trim()
            // All three fields empty clears the birth date; a partial or invalid date aborts the save.
            val birthIso =
                if (d.isEmpty() && m.isEmpty() && y.isEmpty()) {
                    ""
                } else {
                    buildBirthDate(d, m, y).also {
                        if (it.isEmpty()) {
                            status.value = "Дата: ДД.ММ.ГГГГ"
                            // This returns from invoke itself, so profileBusy is never raised for
                            // a bad date.
                            return
                        }
                    }
                }
            profileBusy.value = true
            runCatching {
                Api.updateProfile(
                    gender = gender.value,
                    birthDate = birthIso,
                    showAge = showAge.value,
                )
            }.onSuccess { user ->
                applyProfileFields(gender, showAge, birthYear, birthMonth, birthDay, user)
                Session.store(user)
                Store.me.value = user
                status.value = "Профиль сохранён"
            }.onFailure {
                status.value = it.message ?: "Не удалось сохранить"
            }
            // Reached after both outcomes, since runCatching keeps the API exception from escaping
            // invoke.
            profileBusy.value = false
    }
}

/*
 * Keeps the poll feature's Russian UI strings as compile-time constants, which the option label
 * and create button read.
 */
package com.dranozo.messenger.ui

object PollStr {
    const val poll = "Опрос"
    const val multiple = "Несколько ответов"
    const val vote = "Голосовать"
    /**
     * vote1, vote234 and voteN are three forms of one noun; picking a form for a count happens
     * outside this object.
     */
    const val vote1 = "голос"
    const val voteN = "голосов"
    const val vote234 = "голоса"
    const val multiShort = "несколько"
    const val addOption = "+\u00A0Вариант"
    const val newPoll = "Новый опрос"
    const val cancel = "Отмена"
    const val create = "Создать"
    const val question = "Вопрос"
    const val option = "Вариант"
    const val remove = "Убрать"
    const val anonymous = "Анонимный"
    const val anonShort = "анонимный"
    const val closed = "закрыт"
    const val close = "Закрыть"
    const val votedTitle = "Голосовали"
    const val pollBadge = "ОПРОС"
}

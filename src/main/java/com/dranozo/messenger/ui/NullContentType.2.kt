package com.dranozo.messenger.ui

/** Тип содержимого по умолчанию: для любого элемента null. */
val NullContentType: (Any?) -> Nothing? = { null }

package com.dranozo.messenger.ui

import org.junit.Assert.assertEquals
import org.junit.Test

/** The profile section's birth date rule: day, month and a four-digit year, or nothing at all. */
class SettingsBirthDateTest {
    @Test
    fun birthDateParsing() {
        assertEquals("1990-03-05", buildBirthDate("5", " 3 ", "1990"))
        assertEquals("", buildBirthDate("", "", ""))
        // Partial, malformed or out-of-range input gives "" as well.
        listOf(
            Triple("5", "", "1990"), Triple("5", "3", "90"), Triple("x", "3", "1990"),
            Triple("5", "13", "1990"), Triple("32", "3", "1990"), Triple("5", "3", "1899"),
        ).forEach { (d, m, y) -> assertEquals("$d.$m.$y", "", buildBirthDate(d, m, y)) }
        assertEquals(null, ageHintFromBirth("1", "1", "2999"))
    }
}

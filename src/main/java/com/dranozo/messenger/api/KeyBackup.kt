/*
 * Groups three strings of a key backup: salt, blob and kdf.
 */
package com.dranozo.messenger.api

data class KeyBackup(val salt: String, val blob: String, val kdf: String)

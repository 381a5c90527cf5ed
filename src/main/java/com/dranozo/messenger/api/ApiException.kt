/*
 * API error carrying a message and an HTTP status, 0 when absent.
 */
package com.dranozo.messenger.api

class ApiException(message: String, val code: Int = 0) : Exception(message)

/*
 * Declares three flash settings, Off, On and Auto, as one closed choice.
 */
package com.dranozo.messenger.ui

enum class FlashMode { Off, On, Auto }

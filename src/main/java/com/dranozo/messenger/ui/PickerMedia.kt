/*
 * Describes one picked item by its content Uri, display name and size as a Long.
 */
package com.dranozo.messenger.ui

import android.net.Uri

data class PickerMedia(val uri: Uri, val name: String, val size: Long)

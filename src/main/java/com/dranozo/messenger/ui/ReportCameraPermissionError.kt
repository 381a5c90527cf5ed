/*
 * Suspends while Store.reportError receives one fixed error text.
 */
package com.dranozo.messenger.ui

import com.dranozo.messenger.data.Store

internal suspend fun reportCameraPermissionError() {
	Store.reportError("Нужен доступ к камере")
}

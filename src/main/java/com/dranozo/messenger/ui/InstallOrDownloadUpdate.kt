/*
 * Installs an already downloaded update right away, otherwise downloads it first and installs only
 * when the download reports success.
 */
package com.dranozo.messenger.ui

import android.content.Context

import androidx.compose.runtime.State

import com.dranozo.messenger.update.AppUpdateManager

internal suspend fun installOrDownloadUpdate(context: Context, ready: State<Boolean>) {
    if (ready.value) {
        AppUpdateManager.installDownloaded(context)
        return
    }

    if (AppUpdateManager.download(context)) {
        AppUpdateManager.installDownloaded(context)
    }
}

package com.dranozo.messenger.update

/**
 * One version offered by GET /api/app/version. apkUrl is stored only after
 * AppUpdateManager has resolved it against a trusted server.
 */
data class AppUpdateInfo(
    val versionCode: Int,
    val versionName: String,
    val changelog: String,
    val forceUpdate: Boolean,
    val apkUrl: String,
    val apkSize: Long,
)

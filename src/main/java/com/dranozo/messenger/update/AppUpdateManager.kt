/*
 * Checks a server manifest for a newer build of this app, downloads its APK into the cache,
 * confirms the APK carries the installed app's package name and signing certificate, and then
 * opens the system installer. The state lives in five StateFlows and two persisted integers: the
 * versionCode of the cached APK, and the last versionCode a notification was posted for. check()
 * fills available and reconciles the cached file with it. download() works from available and
 * calls check itself when that is empty; it writes the marker only after the signature passes.
 * installDownloaded() checks the marker, the file and the signature again before it launches
 * anything.
 */
package com.dranozo.messenger.update

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.dranozo.messenger.MainActivity
import com.dranozo.messenger.R
import com.dranozo.messenger.api.Net
import com.dranozo.messenger.api.Session
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Request
import org.json.JSONObject

/**
 * In-app update engine.
 *
 * Server contract:
 *  - GET /api/app/version?channel=android
 *      → { version_code, version_name, changelog, force_update,
 *          apk_url, apk_size, apk_available }
 *  - apk_url may be relative ("/api/app/apk") and is resolved against a configured server.
 *
 * The APK is streamed to the app cache, then opened with ACTION_VIEW via a FileProvider uri
 * with FLAG_GRANT_READ_URI_PERMISSION. Without the "install unknown apps" permission the user
 * is sent to that settings page first.
 */
object AppUpdateManager {
    private const val TAG = "AppUpdate"
    private const val PREFS = "tsmsg_app_update"
    /**
     * Persisted versionCode of the cached APK. It is written only after a download passes
     * verifyApkSignature, and 0 means there is no download.
     */
    private const val KEY_DOWNLOADED_CODE = "downloaded_code"
    /**
     * Highest versionCode a notification has been posted for. It keeps the same release, or an
     * older one, from being announced twice.
     */
    private const val KEY_NOTIFIED_CODE = "notified_code"
    private const val APK_NAME = "TSMessenger-update.apk"
    /**
     * Shared by the update notification and cleanupInstalledApk, which cancels the notification
     * once the installed build catches up.
     */
    private const val NOTIFICATION_ID = 4201
    private const val CHANNEL_ID = ""   // single channel id — see createChannel()

    /**
     * Latest manifest entry that is newer than the installed build and has an APK. check sets it
     * to null when nothing newer is offered; an exception or a rejected apk_url leaves the
     * previous value in place.
     */
    private val _available = MutableStateFlow<AppUpdateInfo?>(null)
    val available: StateFlow<AppUpdateInfo?> = _available.asStateFlow()

    private val _readyToInstall = MutableStateFlow(false)
    /** true once a verified APK is downloaded for [available] — next tap installs. */
    val readyToInstall: StateFlow<Boolean> = _readyToInstall.asStateFlow()

    private val _downloading = MutableStateFlow(false)
    val downloading: StateFlow<Boolean> = _downloading.asStateFlow()

    /**
     * Moves only while the total size is known; otherwise it stays at 0 until a successful
     * download sets it to 1.
     */
    private val _progress = MutableStateFlow(0f)           // 0f..1f
    val progress: StateFlow<Float> = _progress.asStateFlow()

    /**
     * Last user-facing message. check and download clear it at their start, and the failure paths
     * set it.
     */
    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * The updates directory is created on every call, so callers can write to the returned file
     * without checking that its parent exists.
     */
    fun apkFile(context: Context): File =
        File(File(context.cacheDir, "updates").apply { mkdirs() }, APK_NAME)

    /**
     * Any failure gives 0, so check then treats every positive remote version_code as newer. On
     * API 28+ the long code is cut to Int.
     */
    fun currentVersionCode(context: Context): Int = try {
        val pi = packageInfo(context, 0)
        if (Build.VERSION.SDK_INT >= 28) pi.longVersionCode.toInt() else @Suppress("DEPRECATION") pi.versionCode
    } catch (_: Exception) { 0 }

    fun currentVersionName(context: Context): String = try {
        @Suppress("DEPRECATION")
        packageInfo(context, 0).versionName ?: ""
    } catch (_: Exception) { "" }

    /**
     * The same int flags are passed to both APIs; on API 33+ they are wrapped in PackageInfoFlags.
     */
    private fun packageInfo(context: Context, flags: Int) =
        if (Build.VERSION.SDK_INT >= 33)
            context.packageManager.getPackageInfo(
                context.packageName, android.content.pm.PackageManager.PackageInfoFlags.of(flags.toLong()))
        else context.packageManager.getPackageInfo(context.packageName, flags)

    /**
     * Drops the cached APK copy once the installed versionCode has caught up,
     * or clears the marker when the cached file is gone.
     */
    fun cleanupInstalledApk(context: Context) {
        val current = currentVersionCode(context)
        val downloaded = prefs(context).getInt(KEY_DOWNLOADED_CODE, 0)
        val f = apkFile(context)
        // Example: marker 42 with installed 42 or 43 means the update is in, so the file, the
        // marker, the ready flag and the notification are cleared. With installed 41 the branch is
        // skipped.
        if (downloaded > 0 && current >= downloaded) {
            if (f.exists()) f.delete()
            prefs(context).edit().remove(KEY_DOWNLOADED_CODE).apply()
            _readyToInstall.value = false
            val nm = context.getSystemService(NotificationManager::class.java)
            nm?.cancel(NOTIFICATION_ID)
        } else if (downloaded > 0 && !f.exists()) {
            prefs(context).edit().remove(KEY_DOWNLOADED_CODE).apply()
            _readyToInstall.value = false
        }
    }

    /**
     * Fetch the manifest. [notify] posts a system notification when an
     * update is available.
     */
    suspend fun check(context: Context, notify: Boolean = true): AppUpdateInfo? =
        withContext(Dispatchers.IO) {
            // The error is cleared before the request, so a stale message never outlives a new
            // check.
            _error.value = null
            cleanupInstalledApk(context)   // drop the cached APK if the update is already installed
            try {
                val base = Session.baseUrl.trimEnd(*charArrayOf())
                val req = Request.Builder()
                    .url("$base/api/app/version?channel=android")
                    .get().build()
                Net.downloadClient.newCall(req).execute().use { resp ->
                    if (!resp.isSuccessful) return@withContext null
                    // A missing body becomes an empty string, which JSONObject rejects. The catch
                    // below turns that into an error message.
                    val j = JSONObject(resp.body?.string() ?: "")
                    val remoteCode = j.optInt("version_code", 0)
                    val localCode = currentVersionCode(context)
                    val available = j.optBoolean("apk_available", false)
                    // Example: remote 40 against local 41, or any response with apk_available
                    // false, clears available and returns null.
                    if (remoteCode <= localCode || !available) {
                        _available.value = null
                        // A remote with no newer APK must not keep an old downloaded file flagged.
                        dropStaleApk(context, remoteCode)
                        _readyToInstall.value = false
                        return@withContext null
                    }
                    // A blank or missing apk_url falls back to the server's default APK path.
                    val rawApkUrl = j.optString("apk_url").ifBlank { "/api/app/apk" }
                    // The URL is resolved against the same base used for the manifest. If no
                    // configured server matches, an error is set and nothing is published.
                    val resolvedApkUrl = resolveTrustedApkUrl(rawApkUrl, base)
                        ?: run {
                            _error.value = "Недопустимый адрес обновления"
                            return@withContext null
                        }
                    val info = AppUpdateInfo(
                        remoteCode,
                        j.optString("version_name", remoteCode.toString()),
                        j.optString("changelog", ""),
                        j.optBoolean("force_update", false),
                        resolvedApkUrl,
                        j.optLong("apk_size", 0),
                    )
                    _available.value = info
                    // Don't carry a downloaded file for the wrong version (rollback/replace).
                    dropStaleApk(context, remoteCode)
                    // Recomputes readyToInstall, including a fresh signature check, for the newly
                    // published info.
                    refreshReadyState(context)
                    // Notification is opt-in per call; download() passes false so a background
                    // fetch stays silent.
                    if (notify) maybeNotify(context, info)
                    info
                }
            } catch (e: Exception) {
                // e.message can be null, in which case the error simply stays cleared.
                _error.value = e.message
                null
            }
        }

    /** If the cached APK is for a different remote version, delete it and clear its marker. */
    private fun dropStaleApk(context: Context, remoteCode: Int) {
        val downloaded = prefs(context).getInt(KEY_DOWNLOADED_CODE, 0)
        // A marker of 0 means nothing is cached. A marker equal to remoteCode keeps the file, even
        // while the update is not offered.
        if (downloaded != 0 && downloaded != remoteCode) {
            apkFile(context).delete()
            prefs(context).edit().remove(KEY_DOWNLOADED_CODE).apply()
        }
    }

    /** Recompute UI state from disk + persisted marker (safe to call often). */
    fun refreshReadyState(context: Context) {
        cleanupInstalledApk(context)
        val info = _available.value
        val f = apkFile(context)
        val downloaded = prefs(context).getInt(KEY_DOWNLOADED_CODE, 0)
        // The && chain stops early, so the costly archive parse in verifyApkSignature runs only
        // when the marker, the version and a non-empty file all agree.
        val ready = info != null && downloaded == info.versionCode && f.isFile && f.length() > 0 &&
            verifyApkSignature(context, f)
        // A marked file that is not ready is discarded. This also happens while available is still
        // null, because ready is then false.
        if (!ready && f.isFile && downloaded > 0) {
            f.delete()
            prefs(context).edit().remove(KEY_DOWNLOADED_CODE).apply()
        }
        _readyToInstall.value = ready
    }

    /** Stream-download the APK for the current [available] info. Returns true on success. */
    suspend fun download(context: Context): Boolean = withContext(Dispatchers.IO) {
        // Uses the cached manifest if there is one; otherwise it runs a silent check, and returns
        // false if that finds nothing.
        val info = _available.value ?: check(context, notify = false) ?: return@withContext false
        // Validated again against the current base URL, which may differ from the one in use when
        // check resolved the URL.
        if (resolveTrustedApkUrl(info.apkUrl, Session.baseUrl) == null) {
            _error.value = "Недопустимый адрес обновления"
            return@withContext false
        }
        val f = apkFile(context)
        // Already downloaded and still verified for this version: no network traffic, it is just
        // marked ready.
        if (prefs(context).getInt(KEY_DOWNLOADED_CODE, 0) == info.versionCode && f.isFile && verifyApkSignature(context, f)) {
            _readyToInstall.value = true
            return@withContext true
        }
        // From here the finally block always resets downloading, whether the method returns, fails
        // or throws.
        _downloading.value = true
        _progress.value = 0f
        _error.value = null
        try {
            Net.downloadClient.newCall(Request.Builder().url(info.apkUrl).get().build())
                .execute().use { resp ->
                    if (!resp.isSuccessful) {
                        _error.value = "Ошибка скачивания: ${resp.code}"; return@withContext false
                    }
                    val body = resp.body ?: run { _error.value = "Пустой ответ сервера"; return@withContext false }
                    // contentLength is -1 when the server sends no length; the size from the
                    // manifest is used then. When both are 0, progress is not updated during the
                    // loop.
                    val total = body.contentLength().takeIf { it > 0 } ?: info.apkSize
                    // The data goes to a .part file, so an interrupted transfer never sits under
                    // the final name that the marker checks refer to.
                    val tmp = File(f.parentFile, "$APK_NAME.part")
                    var downloaded = 0L
                    body.byteStream().use { input ->
                        tmp.outputStream().use { out ->
                            val buf = ByteArray(65536)
                            while (true) {
                                val n = input.read(buf); if (n <= 0) break
                                out.write(buf, 0, n)
                                downloaded += n
                                // Example: 32 MiB read of a 64 MiB total gives 0.5. coerceIn caps
                                // the value at 1 if the real body is longer than announced.
                                if (total > 0) _progress.value = (downloaded.toFloat() / total).coerceIn(0f, 1f)
                            }
                        }
                    }
                    if (f.exists()) f.delete()
                    // If the rename fails, the data is copied and the temporary file removed
                    // instead.
                    if (!tmp.renameTo(f)) { tmp.copyTo(f, overwrite = true); tmp.delete() }
                    if (!verifyApkSignature(context, f)) {
                        f.delete()
                        _error.value = "Подпись APK не совпадает — установка отменена"
                        _readyToInstall.value = false
                        return@withContext false
                    }
                    // The marker is written only after verification passes, so a marked file has
                    // passed the signature check at least once.
                    prefs(context).edit().putInt(KEY_DOWNLOADED_CODE, info.versionCode).apply()
                    _progress.value = 1f
                    _readyToInstall.value = true
                    true
                }
        } catch (e: Exception) {
            // Network and I/O exceptions end here. The .part file is left behind, and the next
            // attempt overwrites it.
            _error.value = e.message ?: "Ошибка скачивания"; false
        } finally { _downloading.value = false }
    }

    /**
     * Opens the system package installer for the downloaded APK. Without the
     * "install unknown apps" permission, opens that settings page instead.
     */
    fun installDownloaded(context: Context): Boolean {
        val info = _available.value
        val f = apkFile(context)
        val marker = prefs(context).getInt(KEY_DOWNLOADED_CODE, 0)
        // Only cheap existence checks come before the permission prompt; the signature is checked
        // after it.
        if (info == null || marker != info.versionCode || !f.isFile || f.length() <= 0) {
            _error.value = "Файл обновления не найден — скачайте снова"
            _readyToInstall.value = false
            return false
        }

        // Without the permission, the user is sent to the settings page and false is returned. The
        // caller has to call again once the user comes back.
        if (!context.packageManager.canRequestPackageInstalls()) {
            val i = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + context.packageName))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(i)
            _error.value = "Разрешите установку из этого приложения"
            return false
        }
        // Checked again at install time, because the cached file could have changed since download
        // verified it.
        if (!verifyApkSignature(context, f)) {
            f.delete()
            prefs(context).edit().remove(KEY_DOWNLOADED_CODE).apply()
            _readyToInstall.value = false
            _error.value = "Подпись APK не совпадает — установка отменена"
            return false
        }
        return try {
            // The authority is the package name plus .fileprovider. getUriForFile throws if no
            // provider with that authority covers the cache path, and the catch below reports
            // that.
            val uri = FileProvider.getUriForFile(context, context.packageName + ".fileprovider", f)
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                // Gives the installer activity temporary read access to the content uri, since it
                // cannot read the app's cache directly.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
            true
        } catch (e: Exception) {
            _error.value = e.message ?: "Не удалось открыть установщик"; false
        }
    }

    // ---- notifications -------------------------------------------------

    fun createChannel(context: Context) {
        // Calling this again for an existing channel does no harm: the system keeps the user's
        // importance settings and updates only the text.
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        val ch = NotificationChannel(
            CHANNEL_ID,
            "",
            NotificationManager.IMPORTANCE_DEFAULT,
        ).apply { description = "Уведомления о новой версии TSMessenger" }
        nm.createNotificationChannel(ch)
    }

    private fun maybeNotify(context: Context, info: AppUpdateInfo) {
        // Make sure the channel exists before posting.
        createChannel(context)
        // Returns before the notified marker is written, so once the permission is granted a later
        // check can still announce the same version.
        if (Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(context, android.Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) return
        // Example: the marker already holds 43 and info is 43, so the notification is skipped. For
        // 44 it is posted and the marker becomes 44.
        if (prefs(context).getInt(KEY_NOTIFIED_CODE, 0) >= info.versionCode) return
        prefs(context).edit().putInt(KEY_NOTIFIED_CODE, info.versionCode).apply()

        // Tapping reuses an existing MainActivity when there is one, and delivers the open_update
        // flag to it.
        val open = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("open_update", true)
        }
        // FLAG_UPDATE_CURRENT refreshes the extras of an earlier PendingIntent with this request
        // code; FLAG_IMMUTABLE is required on API 31+.
        val pi = PendingIntent.getActivity(
            context, 11, open,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        // The changelog becomes the body; a blank one falls back to a line naming the version.
        val body = info.changelog.ifBlank { "Доступна версия ${info.versionName}" }
        val n = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_msg)
            .setContentTitle("Обновление TSMessenger ${info.versionName}")
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setContentIntent(pi)
            .setAutoCancel(true)
            .build()
        context.getSystemService(NotificationManager::class.java)?.notify(NOTIFICATION_ID, n)
    }

    // ---- trust + signature ------------------------------------------

    /**
     * Server may return a relative path or an absolute URL. Accept only the configured server
     * (scheme+host+port match Session.SERVER_URLS / baseUrl) — never an arbitrary host.
     */
    private fun resolveTrustedApkUrl(raw: String, baseUrl: String): String? {
        val s = raw.trim()
        if (s.isEmpty()) return null
        // The active baseUrl is tried first, then each configured server, with duplicates removed.
        val bases = (listOf(baseUrl) + Session.SERVER_URLS).map { it.trimEnd(*charArrayOf()) }.distinct()
        for (b in bases) {
            val baseHttp = b.toHttpUrlOrNull() ?: continue
            var resolved: HttpUrl? = null
            // An absolute http or https URL is taken as it is, and a path starting with "/" is
            // appended to the candidate base. Any other form resolves to nothing and is rejected.
            if (s.startsWith("http://", true) || s.startsWith("https://", true)) {
                resolved = s.toHttpUrlOrNull()
            } else if (s.startsWith("/")) {
                resolved = ("$b$s").toHttpUrlOrNull()
            }
            resolved ?: continue
            // HttpUrl reports the scheme's default port when none is written, so an explicit :443
            // on an https URL matches an https base that omits the port. The first matching base
            // wins.
            if (resolved.scheme.equals(baseHttp.scheme, true) &&
                resolved.host.equals(baseHttp.host, true) &&
                resolved.port == baseHttp.port
            ) return resolved.toString()
        }
        return null
    }

    /**
     * Downloaded APK must match the installed app's signing cert(s).
     * Keeps a wrong or tampered file from reaching PackageInstaller.
     */
    private fun verifyApkSignature(context: Context, apk: File): Boolean {
        // Any exception, such as an unreadable archive, is logged and counts as a failed check.
        return try {
            val pm = context.packageManager
            val flag = if (Build.VERSION.SDK_INT >= 28)
                PackageManager.GET_SIGNING_CERTIFICATES
            else
                @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES

            val archiveInfo = if (Build.VERSION.SDK_INT >= 33) {
                pm.getPackageArchiveInfo(
                    apk.absolutePath,
                    PackageManager.PackageInfoFlags.of(flag.toLong())
                )
            } else {
                @Suppress("DEPRECATION") pm.getPackageArchiveInfo(apk.absolutePath, flag)
            }
            // An archive that cannot be parsed, or that belongs to another package, is rejected
            // before the certificates are compared.
            if (archiveInfo == null || archiveInfo.packageName != context.packageName) {
                Log.w(TAG, "package mismatch: ${archiveInfo?.packageName}")
                return false
            }
            val installed = signingDigests(packageInfo(context, flag))
            val current = signingDigests(archiveInfo)
            // At least one certificate digest must be shared. If the installed side yields none,
            // the result is false even when the archive has certificates.
            installed.toSet().isNotEmpty() && current.intersect(installed.toSet()).isNotEmpty()
        } catch (e: Exception) {
            Log.w(TAG, "signature check failed", e)
            false
        }
    }

    /**
     * Returns one digest string per certificate. A missing signingInfo or signatures array gives
     * an empty list, which makes verifyApkSignature fail.
     */
    private fun signingDigests(info: PackageInfo): List<String> {
        val certs: Array<Signature>? = if (Build.VERSION.SDK_INT >= 28) {
            val si = info.signingInfo ?: return emptyList()
            // A single signer exposes its certificate history, so two builds whose
            // signing-certificate histories share any certificate will intersect. Multiple signers
            // expose only the current signers.
            if (si.hasMultipleSigners()) si.apkContentsSigners else si.signingCertificateHistory
        } else {
            @Suppress("DEPRECATION") info.signatures
        }
        val list = certs ?: return emptyList()
        val md = MessageDigest.getInstance("SHA-256")
        return list.map { sig ->
            md.reset()
            md.digest(sig.toByteArray()).joinToString("") { "".format(it) }
        }
    }
}

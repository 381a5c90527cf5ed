/*
 * Tests the in-app update flow against StubServer, which offers a newer version than the installed
 * one. The tests cover a check, download and install from settings and the install-permission
 * detour. They also cover refusing an APK of another package or an update URL on another host, the
 * notification's tap opening the update, and the periodic WorkManager check. Server data is
 * changed directly on State under its lock. The install, settings and notification-tap intents are
 * read from Robolectric's queue of started activities, which started() drains.
 */
package com.dranozo.messenger.update

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.core.content.FileProvider
import androidx.test.core.app.ActivityScenario
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.dranozo.messenger.MainActivity
import com.dranozo.messenger.api.Api
import com.dranozo.messenger.data.Store
import com.dranozo.messenger.openSettings
import com.dranozo.messenger.stub.State
import com.dranozo.messenger.stub.StubServer
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J26: the stand-in server offers 45/"1.3.8" while the app is 44/"1.3.7". */
@RunWith(RobolectricTestRunner::class)
class AppUpdateTest {
    /**
     * Outer rule: resets server and Store and logs in before MainActivity launches.
     */
    @get:Rule(order = 0)
    val session = object : ExternalResource() {
        override fun before() {
            StubServer.start()
            StubServer.reset()
            Store.reset()
            runBlocking { Api.login("alice", "alice123") }
        }

        override fun after() = Store.reset()
    }

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    private val ctx: Context get() = compose.activity

    @Test
    fun checkDownloadAndInstallFromSettings() {
        compose.openSettings()
        // performScrollTo fails if the version line is missing, so it checks the installed version
        // shown.
        compose.onNodeWithText("Версия 1.3.7 (44)").performScrollTo()
        compose.onNodeWithText("Проверить обновление").performScrollTo().performClick()
        waitFor("Доступна версия 1.3.8")
        compose.onNodeWithText("Обновить до 1.3.8").performScrollTo().performClick()
        // Until the user allows installs from this app, its settings page opens first.
        waitFor("Разрешите установку из этого приложения")
        assertTrue(started().any { it.action == Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES })
        // Once installs are allowed, the next tap goes straight to the installer.
        shadowOf(ctx.packageManager).setCanRequestPackageInstalls(true)
        compose.onNodeWithText("Установить обновление").performScrollTo().performClick()
        var install: Intent? = null
        // Each poll drains the started-activity queue and keeps the first ACTION_VIEW intent it
        // finds.
        compose.waitUntil(10_000) { install = started().firstOrNull { it.action == Intent.ACTION_VIEW }; install != null }
        assertEquals("application/vnd.android.package-archive", install!!.type)
        // The installer must get the downloaded file as a content URI from the app's
        // "<package>.fileprovider" authority.
        assertEquals(FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", AppUpdateManager.apkFile(ctx)), install!!.data)
    }

    @Test
    fun apkOfAnotherPackageIsRefused() {
        // Signed with the stand-in update key, like the installed app, but of another package.
        val apk = File("src/test/data/other-package.apk").readBytes()
        // Replaces the APK the server serves, under State's lock.
        synchronized(State) { State.apk = apk }
        assertFalse(runBlocking { AppUpdateManager.download(ctx) })
        assertEquals("Подпись APK не совпадает — установка отменена", AppUpdateManager.error.value)
        // A refused download must leave no APK file behind.
        assertFalse(AppUpdateManager.apkFile(ctx).exists())
    }

    @Test
    fun notificationTapOpensTheUpdateInSettings() {
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Clears the update prefs so the check starts with no stored marks.
        ctx.getSharedPreferences("tsmsg_app_update", Context.MODE_PRIVATE).edit().clear().commit()
        runBlocking { AppUpdateManager.check(ctx) }
        // single() requires exactly one notification from the check.
        val n = shadowOf(ctx.getSystemService(NotificationManager::class.java)).allNotifications.single()
        // The tap starts MainActivity with the notification's intent, as from a closed app.
        n.contentIntent.send()
        // The tap's intent is found by its EXTRA_OPEN_UPDATE flag and launched in a new scenario,
        // which use() closes.
        val tap = started().first { it.getBooleanExtra(MainActivity.EXTRA_OPEN_UPDATE, false) }
        ActivityScenario.launch<MainActivity>(tap).use {
            waitFor("Обновить до 1.3.8")
        }
    }

    @Test
    fun periodicCheckIsScheduledAndPostsNotification() {
        val work = WorkManager.getInstance(ctx)
        // App startup must have scheduled exactly one unique work named "app_update_check".
        assertEquals(1, work.getWorkInfosForUniqueWork("app_update_check").get().size)
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The worker runs with WorkManager's application context (under Robolectric the JVM's first
        // test app, as androidx.startup initialises once), so its marks and notifications live there.
        val workCtx = (work as WorkManagerImpl).applicationContext
        workCtx.getSharedPreferences("tsmsg_app_update", Context.MODE_PRIVATE).edit().clear().commit()
        // Earlier notifications are cancelled, so single() below counts only this worker's.
        val manager = workCtx.getSystemService(NotificationManager::class.java)!!.apply { cancelAll() }
        val nm = shadowOf(manager)
        work.enqueue(OneTimeWorkRequestBuilder<UpdateCheckWorker>().build())
        // WorkManager starts workers through the main looper, which Robolectric runs only when asked.
        compose.waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idle(); nm.allNotifications.isNotEmpty() }
        val n = nm.allNotifications.single()
        assertEquals("Обновление TSMessenger 1.3.8", shadowOf(n).contentTitle.toString())
    }

    @Test
    fun updateUrlOnAnotherHostIsRefused() {
        synchronized(State) { State.app.put("apk_url", "https://files.example/messenger.apk") }
        // An absolute URL on another host makes the check return null with this error.
        assertNull(runBlocking { AppUpdateManager.check(ctx, notify = false) })
        assertEquals("Недопустимый адрес обновления", AppUpdateManager.error.value)
        // A relative path on the app's server is accepted again.
        synchronized(State) { State.app.put("apk_url", "/api/app/apk") }
        assertTrue(runBlocking { AppUpdateManager.check(ctx, notify = false) } != null)
    }

    /** The activities started since the last look, which the OS would open. */
    private fun started() = generateSequence { shadowOf(compose.activity).nextStartedActivity }.toList()

    /**
     * Fifteen seconds, since a check and download go through the network first.
     */
    private fun waitFor(text: String) = compose.waitUntil(15_000) {
        compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    }
}

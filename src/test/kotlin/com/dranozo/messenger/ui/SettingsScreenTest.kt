/*
 * Runs the settings screen's flows as alice (admin) with Compose UI tests under Robolectric
 * against StubServer: profile details, message key setup and restore, password change, invites,
 * theme, ringtone, battery optimisation and logout. The same two ordered rules as the profile
 * tests reset state and log in before MainActivity starts. Results are checked through the server
 * with Peer, through E2E's local key state, and by re-reading ThemePrefs and CallPrefs from
 * storage. Robolectric shadows are used for the clipboard and started activities. The key tests
 * wait for the app's startup loads before touching keys, so a background backup cannot land
 * between their steps.
 */
package com.dranozo.messenger.ui

import android.content.ClipboardManager
import android.content.Context
import android.provider.Settings
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.dranozo.messenger.MainActivity
import com.dranozo.messenger.Peer
import com.dranozo.messenger.api.Api
import com.dranozo.messenger.api.Session
import com.dranozo.messenger.awaitStartupLoads
import com.dranozo.messenger.call.CallPrefs
import com.dranozo.messenger.call.RingtoneSource
import com.dranozo.messenger.crypto.E2E
import com.dranozo.messenger.data.Store
import com.dranozo.messenger.openSettings
import com.dranozo.messenger.stub.StubServer
import com.dranozo.messenger.ui.theme.ThemeMode
import com.dranozo.messenger.ui.theme.ThemePrefs
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J20–J25, J27, J4 as alice (admin), each from the settings screen reached through the chat list menu. */
@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    /**
     * Outer rule: logs in before the compose rule launches the activity, and resets Store after it
     * closes.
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

    /**
     * A getter, so each use reads the rule's current activity.
     */
    private val ctx get() = compose.activity

    @Test
    fun profileDetailsAreSaved() {
        openSettings()
        click("Женский")
        // Day 5, month 3 and year 1990 must reach the server as "1990-03-05".
        field("День").performTextReplacement("5")
        field("Месяц").performTextReplacement("3")
        field("Год").performTextReplacement("1990")
        // The age hint only appears once the date is complete and valid, so waiting for it shows
        // all three fields were taken.
        waitFor(hasText("Возраст:", substring = true))
        // The assertion below expects show_age false after this single toggle.
        click("Показывать возраст")
        click("Сохранить профиль")
        waitFor(hasText("Профиль сохранён"))
        val me = Peer("alice", "alice123").get("/api/me")
        assertEquals("female", me.getString("gender"))
        assertEquals("1990-03-05", me.getString("birth_date"))
        assertFalse(me.getBoolean("show_age"))
    }

    @Test
    fun e2eKeysAreSetUpWithThePassword() {
        openSettings()
        // The protection status line shows the screen's key section has loaded before the password
        // is typed.
        waitFor(hasText("Защита сообщений включена", substring = true))
        field("Пароль (его же используете при входе)").performTextReplacement("alice123")
        click("Восстановить ключи")
        // Thirty seconds, because key setup and backup take longer than the default wait.
        waitFor(hasText("Ключи готовы"), 30_000)
        assertTrue(E2E.hasLocalKeys(ctx))
        // The backup must exist on the server, not only the local keys.
        assertTrue(Peer("alice", "alice123").get("/api/keys/backup/status").getBoolean("exists"))
        // Taken from the key itself, not from the encoding header that every X25519 key starts with.
        assertNotEquals("30 2A 30 05 06 03", E2E.fingerprint(ctx))
    }

    @Test
    fun wrongBackupPasswordKeepsKeysAbsentRightOneRestores() {
        // With a backup on the server and no local keys, opening settings brings up the restore
        // dialog.
        backUpKeysThenDropThem("alice123")
        openSettings()
        waitFor(hasText("Восстановление ключей"))
        // The password field is taken inside the dialog, so the settings screen's own fields can't
        // match.
        val pass = compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog()))
        pass.performTextReplacement("wrong-pass")
        compose.onNodeWithText("Восстановить").performClick()
        waitFor(hasText("Неверный пароль", substring = true), 30_000)
        // A wrong password must leave the device without keys.
        assertFalse(E2E.hasLocalKeys(ctx))
        pass.performTextReplacement("alice123")
        compose.onNodeWithText("Восстановить").performClick()
        waitFor(hasText("Ключи восстановлены"), 30_000)
        assertTrue(E2E.hasLocalKeys(ctx))
    }

    @Test
    fun passwordChangeRewrapsKeyBackup() {
        // Keys are backed up under the current password, so the change is expected to rewrap the
        // backup.
        changePasswordWithKeysBackedUpUnder("alice123")
        waitFor(hasText("Пароль изменён"), 30_000)
        Peer("alice", "alice456")
        dropLocalKeys()
        // With local keys dropped, E2E.ensureReady gets only the new password, and the keys must
        // exist afterwards.
        runBlocking { E2E.ensureReady(ctx, "alice456") }
        assertTrue(E2E.hasLocalKeys(ctx))
    }

    @Test
    fun passwordChangeShowsAKeyBackupThatWasNotRewrapped() {
        // A backup made with another password does not open with the account's old one.
        changePasswordWithKeysBackedUpUnder("other-pass")
        // Only this fragment of the warning is matched.
        waitFor(hasText("бэкап ключей не перешифрован", substring = true), 30_000)
        Peer("alice", "alice456")
    }

    @Test
    fun adminInvitesListCreateCopyAndAuto() {
        openSettings()
        waitFor(hasText("INVITE-1"))
        click("INVITE-1")
        // The !! fails the test if tapping the code put nothing on the clipboard.
        val clip = (ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals("INVITE-1", clip.getItemAt(0).text.toString())
        click("Создать новый код")
        waitFor(hasText("Код создан:", substring = true))
        // After one new code, a batch of two is requested; the server's list is then expected to
        // hold five invites.
        field("Сколько выдавать").performTextReplacement("2")
        click("Выдать букет")
        waitFor(hasText("Создано инвайтов: 2"))
        assertEquals(5, Peer("alice", "alice123").get("/api/invites").getJSONArray("invites").length())
    }

    @Test
    fun themeModeAndDynamicColourPersist() {
        openSettings()
        click("Тёмная тема")
        click("Цвета из обоев (Android 12+)")
        ThemePrefs.init(ctx) // read back from storage
        assertEquals(ThemeMode.DARK, ThemePrefs.mode.value)
        assertTrue(ThemePrefs.dynamicColor.value)
    }

    @Test
    fun ringtoneSourcePersists() {
        openSettings()
        click("Системная мелодия")
        // CallPrefs is initialised again, so the checked value comes from storage, not memory.
        CallPrefs.init(ctx)
        assertEquals(RingtoneSource.SYSTEM, CallPrefs.source.value)
    }

    @Test
    fun batteryOptimisationRequestOpensSystemPrompt() {
        openSettings()
        click("Исключить из оптимизации батареи")
        // nextStartedActivity gives the activity the tap started; if none was started it is null
        // and the next line fails.
        val intent = shadowOf(ctx).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, intent.action)
        // The request must name this app's package as "package:<name>".
        assertEquals("package:${ctx.packageName}", intent.dataString)
    }

    @Test
    fun logoutReturnsToLogin() {
        openSettings()
        click("Выйти из аккаунта")
        waitFor(hasText("Войти"))
        assertFalse(Session.isLoggedIn())
    }

    /**
     * "Безопасность" appearing shows the screen has loaded before a test acts.
     */
    private fun openSettings() {
        compose.openSettings()
        waitFor(hasText("Безопасность"))
    }

    /** Backs the keys up under [backupPassword], then changes alice123 to alice456 on the settings screen. */
    private fun changePasswordWithKeysBackedUpUnder(backupPassword: String) {
        // Store.bootstrap backs the keys up too when Session.passwordHint holds a password from an earlier test:
        // that copy must not land after the change.
        compose.awaitStartupLoads()
        // Keys are made ready and backed up under backupPassword while the account's password is
        // still alice123.
        runBlocking { E2E.ensureReady(ctx, backupPassword) }
        openSettings()
        field("Текущий пароль").performTextReplacement("alice123")
        field("Новый пароль (6+)").performTextReplacement("alice456")
        click("Сменить пароль")
    }

    private fun backUpKeysThenDropThem(password: String) {
        // Waits up to 20 seconds for the app to put keys on the device, so the backup is made from
        // them.
        compose.waitUntil(20_000) { E2E.hasLocalKeys(ctx) }
        runBlocking { E2E.ensureReady(ctx, password) }
        dropLocalKeys()
    }

    // The keys live in EncryptedSharedPreferences over this plain file.
    private fun dropLocalKeys() = ctx.getSharedPreferences("tsmsg_e2e_keys", Context.MODE_PRIVATE).edit().clear().commit()

    /**
     * Matches an editable field by its text label and scrolls it into view, since the settings
     * list is longer than the screen.
     */
    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label)).performScrollTo()

    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    /**
     * Ten seconds by default; the crypto steps pass longer waits.
     */
    private fun waitFor(matcher: SemanticsMatcher, ms: Long = 10_000) = compose.waitUntil(ms) {
        compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()
    }
}

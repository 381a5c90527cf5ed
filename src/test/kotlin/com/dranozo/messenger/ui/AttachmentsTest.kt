/*
 * These tests drive the app's attachment flows under Robolectric: photo albums from the picker
 * sheet and the viewer, files from the system picker, camera shots, the ten-file cap, emoji and
 * stickers, polls and voice notes. Before the compose rule launches MainActivity, the session rule
 * starts the stub server, logs in, starts MessengerService and installs GalleryStandIn as the
 * MediaStore provider. Each test acts on semantics nodes and then waits on Store.messages for chat
 * 1 through awaitSent. The helpers must run in the order the UI needs: openChat, then openAttach,
 * then cell or answerPicker once a picker is showing.
 */
package com.dranozo.messenger.ui

import android.Manifest
import android.content.ClipData
import android.content.ContentValues
import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import com.dranozo.messenger.MainActivity
import com.dranozo.messenger.Peer
import com.dranozo.messenger.api.Api
import com.dranozo.messenger.api.Media
import com.dranozo.messenger.api.Message
import com.dranozo.messenger.audio.VoicePlayer
import com.dranozo.messenger.data.Store
import com.dranozo.messenger.service.MessengerService
import com.dranozo.messenger.stub.GalleryStandIn
import com.dranozo.messenger.stub.StubServer
import java.io.File
import java.util.Base64
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast

/** J12–J16 as alice in her chat with Боб, and the rules they rest on. */
@RunWith(RobolectricTestRunner::class)
class AttachmentsTest {
    /**
     * Kept so that after() can destroy the same service instance that before() started.
     */
    private lateinit var service: ServiceController<MessengerService>
    /**
     * The provider instance that before() registered; the album test reads the saved copy back
     * from it.
     */
    private lateinit var gallery: GalleryStandIn
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Order 0 makes this rule the outer one. Its before() therefore runs before the activity is
     * launched, so the app starts logged in, with the service running and the gallery provider in
     * place. Its after() runs once the activity has been torn down.
     */
    @get:Rule(order = 0)
    val session = object : ExternalResource() {
        override fun before() {
            // The server has to be running before login, because Api.login talks to it.
            StubServer.start()
            StubServer.reset()
            Store.reset()
            runBlocking { Api.login("alice", "alice123") }
            // Create followed by startCommand(flags 0, startId 1) starts the service the way the
            // OS would.
            service = Robolectric.buildService(MessengerService::class.java).create().startCommand(0, 1)
            gallery = Robolectric.setupContentProvider(GalleryStandIn::class.java, MediaStore.AUTHORITY)
            // With the permission already granted, the picker sheet can list the gallery without
            // showing a permission prompt.
            shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        }

        override fun after() {
            service.destroy()
            Store.reset()
        }
    }

    /**
     * The inner rule, so the activity is created only after the session rule has finished setting
     * up.
     */
    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun albumFromPickerSheetThenViewerPagesAndSaves() {
        // Three entries are added, but only the first and third are picked below. The send
        // button's count must therefore read 2, and the album carries two media items.
        repeat(3) { addToGallery("p$it.png") }
        openAttach("Фото")
        cell("p0.png").performClick()
        cell("p2.png").performClick()
        compose.onNodeWithText("Отправить (2)").performClick()
        val album = awaitSent { it.kind == "image" }
        assertEquals(2, album.mediaList.size)

        // The first node described as "Фото" is the album just sent; tapping it opens the viewer
        // on page 1 of 2.
        compose.onAllNodesWithContentDescription("Фото")[0].performClick()
        waitFor(hasText("1 / 2"))
        // The swipe goes to the newest root, so it lands on the viewer and not on the chat beneath
        // it.
        compose.onAllNodes(isRoot()).onLast().performTouchInput { swipeLeft() }
        waitFor(hasText("2 / 2"))
        compose.onNodeWithContentDescription("Скачать").performClick()
        // Saving runs asynchronously. The toast shows that it has finished, so the file check
        // below is made only after that.
        compose.waitUntil(10_000) { ShadowToast.getTextOfLatestToast() == "Сохранено в галерею" }
        // The saved copy must have been written into the gallery provider with some bytes.
        assertTrue(gallery.fileOf(4).length() > 0)
    }

    @Test
    fun fileFromSystemPickerIsSentAndOpens() {
        // The file is given a Cyrillic name and content. The opened file must later read back
        // exactly this text.
        val doc = File(app.cacheDir, "отчёт.txt").apply { writeText("квартальный отчёт") }
        openAttach("Файл")
        compose.onNodeWithText("Системный выбор").performClick()
        // Stands in for the system document picker, which returns a single file URI in the
        // intent's data.
        answerPicker(Intent().setData(Uri.fromFile(doc)))
        compose.onNodeWithText("Отправить файл?").assertExists()
        compose.onNodeWithText("Отправить").performClick()
        awaitSent { it.kind == "file" }

        // The queue is cleared so that the peek below sees only the activity started by the tap on
        // the file.
        shadowOf(app).clearNextStartedActivities()
        compose.onNodeWithText("отчёт.txt").performClick()
        // The tap does not open a viewer directly; it starts a chooser that wraps the view intent.
        compose.waitUntil(10_000) { shadowOf(app).peekNextStartedActivity()?.action == Intent.ACTION_CHOOSER }
        // The typed getParcelableExtra overload needs API 33 or later. It unwraps the ACTION_VIEW
        // intent from inside the chooser.
        val view = shadowOf(app).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("квартальный отчёт", app.contentResolver.openInputStream(view.data!!)!!.reader().readText())
    }

    @Test
    fun photoFromCameraScreenIsSent() {
        // Granted before the camera screen opens, so that no permission prompt stands in the way
        // of the shutter button.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        openAttach("Камера")
        compose.onNodeWithContentDescription("Снять").performClick()
        waitFor(hasText("Готово"))
        compose.onNodeWithText("Готово").performClick()
        assertEquals(1, awaitSent { it.kind == "image" }.mediaList.size)
    }

    @Test
    fun atMostTenFilesAreSent() {
        repeat(12) { addToGallery("g$it.png") }
        openAttach("Фото")
        // All twelve cells are tapped, but the button shows 10: selections past the tenth are not
        // counted.
        repeat(12) { cell("g$it.png").performClick() }
        compose.onNodeWithText("Отправить (10)").assertExists()
        compose.onNodeWithText("Системный выбор").performClick()
        // Twelve more files are offered through the system picker, passed as ClipData, which is
        // how several files come back from it.
        val picked = (0 until 12).map { Uri.fromFile(File(app.cacheDir, "s$it.png").apply { writeBytes(png) }) }
        // newRawUri makes the first item, and the other eleven are added after it.
        val clip = ClipData.newRawUri(null, picked[0]).apply { picked.drop(1).forEach { addItem(ClipData.Item(it)) } }
        answerPicker(Intent().apply { clipData = clip })
        compose.onNodeWithText("Отправить").performClick()
        // Whatever the sheet and the system picker supplied together, the sent album holds exactly
        // ten media items.
        assertEquals(10, awaitSent { it.kind == "image" }.mediaList.size)
    }

    @Test
    fun emojiGoesIntoDraftAndStickerIsSent() {
        openChat()
        compose.onNodeWithContentDescription("Emoji").performClick()
        // Tapping an emoji puts it into the draft field instead of sending it, as the next line
        // checks.
        compose.onNodeWithText("👍").performClick()
        compose.onNode(hasSetTextAction() and hasText("👍")).assertExists()
        waitFor(hasText("Базовые"))
        // The sticker is found by the label the server reports for the first sticker of its first
        // pack.
        compose.onAllNodesWithContentDescription(stickerLabel())[0].performClick()
        assertEquals("basic/red", awaitSent { it.kind == "sticker" }.sticker!!.id)
    }

    @Test
    fun pollNeedsQuestionAndTwoOptionsThenVoteCloseAndVoters() {
        openAttach("Опрос")
        // With only the question and one option filled in, "Создать" leaves the dialog open, as
        // the next assertion shows.
        compose.onNode(hasSetTextAction() and hasText("Вопрос")).performTextInput("Куда идём?")
        compose.onNode(hasSetTextAction() and hasText("Вариант 1")).performTextInput("Кино")
        compose.onNodeWithText("Создать").performClick()
        compose.onNodeWithText("Новый опрос").assertExists()
        compose.onNode(hasSetTextAction() and hasText("Вариант 2")).performTextInput("Парк")
        // The dialog's last switch is "Анонимный", on by default: voters are listed only when it is off.
        // On the small test screen it lies below the dialog's visible part, so its action is invoked.
        compose.onAllNodes(isToggleable()).onLast().performSemanticsAction(SemanticsActions.OnClick)
        compose.onNodeWithText("Создать").performClick()
        val poll = awaitSent { it.kind == "poll" }
        assertEquals(listOf("Кино", "Парк"), poll.poll!!.options.map { it.text })
        assertEquals(false, poll.poll!!.anonymous)

        // Bob votes through the REST API. The wait below needs each of the two options to end with
        // exactly one voter, so his vote must fall on the option that alice does not tap.
        Peer("bob", "bob123").put("/api/messages/${poll.id}/poll/vote", JSONObject().put("option_ids", JSONArray(listOf(2))))
        // The bubble may reach below the small test screen, so the option's click action is invoked.
        compose.onNodeWithText("Кино").performSemanticsAction(SemanticsActions.OnClick)
        // Finds the poll message in chat 1 in Store and applies the check to its poll. The result
        // is false while the message or its poll is missing.
        val voted = { p: (com.dranozo.messenger.api.Poll) -> Boolean -> Store.messages.value[1].orEmpty().any { it.id == poll.id && it.poll?.let(p) == true } }
        compose.waitUntil(10_000) { voted { it.voted && it.options.all { o -> o.voters.size == 1 } } }
        waitFor(hasText("Голосовали"))
        waitFor(hasText("Алиса"))
        compose.onNodeWithText("Закрыть").performSemanticsAction(SemanticsActions.OnClick)
        // Closing the poll shows up in Store through the server's reply or a realtime event; until
        // then the wait keeps polling.
        compose.waitUntil(10_000) { voted { it.closed } }
    }

    @Test
    fun voiceNoteIsRecordedSentPlayedSeekedAndTranscribed() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // The host's part: the player stand-in needs to be told how long the media plays.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(4000, 0) }
        openChat()
        compose.onNodeWithContentDescription("Голосовое сообщение").performClick()
        Thread.sleep(900) // a take is timed by the wall clock and must last over 700 ms
        compose.onNodeWithText("Отправить").performClick()
        val voice = awaitSent { it.kind == "voice" }.media!!
        // With the 900 ms wait above, the recorded duration must be over 700 ms. The waveform
        // always holds 32 samples here.
        assertTrue(voice.durationMs > 700)
        assertEquals(32, voice.waveform.size)

        compose.onNodeWithContentDescription("Воспроизвести").performClick()
        waitFor(hasContentDescription("Пауза"))
        // SetProgress(0.5) seeks halfway through the 4000 ms that the provider reports. The
        // player's progress must follow within 0.1.
        compose.onNodeWithContentDescription("Позиция воспроизведения")
            .performSemanticsAction(SemanticsActions.SetProgress) { it(0.5f) }
        assertEquals(0.5f, VoicePlayer.progress.value, 0.1f)
        compose.onNodeWithText("Расшифровать").performClick()
        // Only the start of the transcription is matched, so the rest of its text is free.
        waitFor(hasText("Голосовое сообщение, ", substring = true))

        // The note tapped while another one still downloads plays alone.
        val other = Media.from(Peer("bob", "bob123").upload("bob.m4a", ByteArray(64), "audio/mp4", "voice"))!!
        val players = mutableListOf<MediaPlayer>()
        // Records every MediaPlayer that is created from here on, so the test can count how many
        // end up playing.
        ShadowMediaPlayer.setCreateListener { player, _ -> players += player }
        // Both toggles happen in one UI-thread block. The second tap therefore comes while the
        // first note is still downloading.
        compose.runOnUiThread { VoicePlayer.stop(); VoicePlayer.toggle(app, other); VoicePlayer.toggle(app, voice) }
        compose.waitUntil(10_000) { VoicePlayer.cacheFile(app, other).length() > 0 }
        compose.waitForIdle()
        // After that download has finished, only one player may be playing; finishing the first
        // download must not start its playback as well.
        assertEquals(1, players.count { it.isPlaying })
    }

    /**
     * Blocks the test thread on a server call to fetch the sticker packs.
     */
    private fun stickerLabel() = runBlocking { Api.stickers() }.first().stickers.first().label

    /** A gallery cell of the picker sheet, scrolled into view first. */
    private fun cell(name: String): SemanticsNodeInteraction {
        // The scrollable node that has a descendant described with ".png" is the gallery grid.
        // Scrolling it brings the named cell into the composed tree.
        compose.onNode(hasScrollToNodeAction() and hasAnyDescendant(hasContentDescription(".png", substring = true)))
            .performScrollToNode(hasContentDescription(name))
        return compose.onNodeWithContentDescription(name)
    }

    private fun openChat() {
        // The chat list row has to exist before it can be tapped. The attach button marks the chat
        // screen as shown.
        waitFor(hasText("Боб"))
        compose.onNodeWithText("Боб").performClick()
        waitFor(hasContentDescription("Прикрепить"))
    }

    private fun openAttach(item: String) {
        openChat()
        compose.onNodeWithContentDescription("Прикрепить").performClick()
        compose.onNodeWithText(item).performClick()
        // Lets the chosen sheet or screen compose before the caller acts on it.
        compose.waitForIdle()
    }

    /** Returns [data] to the picker the app started, as the system picker activity would. */
    private fun answerPicker(data: Intent) {
        // Takes the most recently started activity-for-result. Its intent is what ties the result
        // to the app's launcher.
        val started = shadowOf(compose.activity).nextStartedActivityForResult
        // RESULT_OK, delivered on the UI thread, as the platform would do after the picker closes.
        compose.runOnUiThread { shadowOf(compose.activity).receiveResult(started.intent, android.app.Activity.RESULT_OK, data) }
        compose.waitForIdle()
    }

    private fun addToGallery(name: String) {
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, name)
            put(MediaStore.MediaColumns.MIME_TYPE, "image/png")
        }
        // The !! fails the test if the provider refuses the insert. The bytes are then written
        // through the returned URI.
        val uri = app.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)!!
        app.contentResolver.openOutputStream(uri)!!.use { it.write(png) }
    }

    private fun awaitSent(match: (Message) -> Boolean): Message {
        // Waits up to 15 s for a matching message in chat 1 whose senderId is 1.
        compose.waitUntil(15_000) { Store.messages.value[1].orEmpty().any { match(it) && it.senderId == 1 } }
        // Returns the last match in the list, which is the newest one if the list is kept in
        // order.
        return Store.messages.value[1].orEmpty().last { match(it) }
    }

    /**
     * waitUntil throws after 10 s without a match, which fails the test.
     */
    private fun waitFor(matcher: SemanticsMatcher) = compose.waitUntil(10_000) {
        compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * The same decoded bytes are written into every gallery entry and every picked file.
     */
    private val png = Base64.getDecoder().decode(
        "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==",
    )
}

/*
 * Drives alice's profile screens in MainActivity with Compose UI tests under Robolectric, backed
 * by StubServer. The outer rule resets server and Store and logs in before the inner rule launches
 * the activity, so the app starts already signed in. Tests move by tapping visible text. They wait
 * with waitFor/waitGone, which poll the semantics tree for up to ten seconds. Results are checked
 * on screen, through Peer requests to /api/me and through Session fields. The avatar test is one
 * chain: a photo comes from a shadowed picker, is dragged in the crop dialog and uploaded, then
 * removed, restored from history and deleted.
 */
package com.dranozo.messenger.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import com.dranozo.messenger.MainActivity
import com.dranozo.messenger.Peer
import com.dranozo.messenger.api.Api
import com.dranozo.messenger.api.Session
import com.dranozo.messenger.awaitStartupLoads
import com.dranozo.messenger.data.Store
import com.dranozo.messenger.stub.StubServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J17–J19 as alice: another user's profile, editing her own, and her avatar's upload/crop/history. */
@RunWith(RobolectricTestRunner::class)
class ProfileScreenTest {
    /**
     * Order 0 makes this the outer rule, so before() finishes ahead of the activity launch and
     * after() runs once the activity is gone.
     */
    @get:Rule(order = 0)
    val session = object : ExternalResource() {
        override fun before() {
            StubServer.start()
            StubServer.reset()
            Store.reset()
            // Api.login is awaited with runBlocking so Session is filled before MainActivity reads
            // it.
            runBlocking { Api.login("alice", "alice123") }
        }

        // Clears Store again so nothing this test cached reaches the next one.
        override fun after() = Store.reset()
    }

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun peerProfileShowsDetailsAndWriteOpensChat() {
        // Bob sets his birth date and show_age before his profile opens, so it has an age to show;
        // only the "лет" substring is matched because the number depends on today's date.
        Peer("bob", "bob123").post("/api/me", JSONObject().put("birth_date", "2000-01-01").put("show_age", true))
        openBobsProfile()
        waitFor(hasText("@bob"))
        compose.onNodeWithText("Боб").assertExists()
        compose.onNode(hasText("лет", substring = true)).assertExists()
        // "Написать" must leave the profile, with its "@bob" line gone, and land in bob's chat;
        // the test expects that chat's id to be 1.
        compose.onNodeWithText("Написать").performClick()
        waitGone(hasText("@bob"))
        waitFor(hasText("Привет, Алиса!"))
        assertEquals(1, Store.activeChatId)
    }

    @Test
    fun peerProfileOffersNoEditing() {
        openBobsProfile()
        waitFor(hasText("Написать"))
        // None of the own-profile edit controls may exist, and swatches() must count zero colour
        // swatches.
        listOf("Сохранить", "Новое фото", "Цвет аватара").forEach { compose.onNodeWithText(it).assertDoesNotExist() }
        assertEquals(0, swatches())
        // The history of someone else's photos offers no upload.
        compose.onNode(hasText("Б") and hasClickAction()).performClick()
        waitFor(hasText("Нет фото в истории"))
        compose.onNodeWithText("Добавить новое фото").assertDoesNotExist()
    }

    @Test
    fun editOwnNameAndAvatarColour() {
        openOwnProfile()
        // The editable field is matched without a label, so the name must be the only text field
        // on the own profile.
        compose.onNode(hasSetTextAction()).performTextReplacement("Алиса Н")
        compose.onNodeWithText("Сохранить").performScrollTo().performClick()
        waitFor(hasText("Профиль сохранён"))
        // The second swatch is clicked, and the server's avatar_color is then expected to be
        // avatarColors[1], so swatch order must follow that list.
        compose.onAllNodes(swatch)[1].performScrollTo().performClick()
        waitFor(hasText("Цвет обновлён"))
        val me = Peer("alice", "alice123").get("/api/me")
        assertEquals("Алиса Н", me.getString("display_name"))
        assertEquals(avatarColors[1], me.getString("avatar_color"))
        // Besides the server, the local Session must carry the new name.
        assertEquals("Алиса Н", Session.displayName)
    }

    @Test
    fun avatarUploadWithCropRemoveRestoreDelete() {
        openOwnProfile()
        compose.onNodeWithText("Новое фото").performScrollTo().performClick()
        val uri = Uri.parse("content://test.photos/avatar.png")
        // A 64x48 PNG is encoded with the JDK's ImageIO, so the picked photo has real image bytes.
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", it) }
        compose.runOnUiThread {
            shadowOf(compose.activity.contentResolver).registerInputStreamSupplier(uri) { png.toByteArray().inputStream() }
            // generateSequence ends at the first null, and first() throws if no ACTION_PICK_IMAGES
            // request was started.
            val started = generateSequence { shadowOf(compose.activity).nextStartedActivityForResult }
            val picker = started.first { it.intent.action == MediaStore.ACTION_PICK_IMAGES }.intent
            shadowOf(compose.activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(uri))
        }
        waitFor(hasText("Фото профиля"))
        // One drag to the right, in steps that each reach the screen, pans the photo to its left edge.
        val crop = compose.onNode(isDialog())
        crop.performTouchInput { down(center) }
        // Ten moves of width/20 add up to half the width; on a 400 px dialog that is 20 px each
        // and 200 px in all, from the centre to the right edge.
        repeat(10) { crop.performTouchInput { moveBy(Offset(width / 20f, 0f)) } }
        crop.performTouchInput { up() }
        // "Готово" can match more than one node, so the first one is tapped.
        compose.onAllNodesWithText("Готово").onFirst().performClick()
        waitFor(hasText("Фото обновлено"))
        assertTrue(Session.avatarUrl.isNotBlank())
        // The crop stored on the server must have x at 0, the low end of its 0..1 range, within
        // 0.01.
        assertEquals(0.0, Peer("alice", "alice123").get("/api/me").getJSONObject("avatar_crop").getDouble("x"), 0.01)

        compose.onNodeWithText("Удалить фото").performScrollTo().performClick()
        waitFor(hasText("Фото убрано"))
        assertTrue(Session.avatarUrl.isBlank())

        // The clickable "А" node, alice's initial, opens her photo history; "1 / 1" shows the
        // removed photo is still its single entry.
        compose.onNode(hasText("А") and hasClickAction()).performScrollTo().performClick()
        waitFor(hasText("1 / 1"))
        compose.onNodeWithText("Сделать текущим").performClick()
        // The restore is awaited through Session.avatarUrl, since no text confirms it.
        compose.waitUntil(10_000) { Session.avatarUrl.isNotBlank() }
        waitFor(hasText("Удалить"))
        compose.onNodeWithText("Удалить").performClick()
        waitFor(hasText("Нет фото в истории"))
        compose.onNodeWithContentDescription("Закрыть").performClick()
        // Deleting the restored photo from history is expected to leave no current avatar as well.
        assertTrue(Session.avatarUrl.isBlank())
    }

    /**
     * A swatch is any clickable node with no text, content description or editable text; this
     * keeps out labelled buttons, icons and fields.
     */
    private val swatch = SemanticsMatcher("avatar colour swatch") {
        SemanticsActions.OnClick in it.config && SemanticsProperties.Text !in it.config &&
            SemanticsProperties.ContentDescription !in it.config && SemanticsProperties.EditableText !in it.config
    }

    /**
     * fetchSemanticsNodes counts without asserting, so zero matches is a valid result rather than
     * a failure.
     */
    private fun swatches() = compose.onAllNodes(swatch).fetchSemanticsNodes().size

    private fun openOwnProfile() {
        // Store.bootstrap's profile would put the one from before the edits back into Session.
        compose.awaitStartupLoads()
        compose.onNodeWithContentDescription("Меню").performClick()
        compose.onNodeWithText("Профиль").performClick()
        // The "@alice · админ" header shows the own profile, as admin, has loaded.
        waitFor(hasText("@alice · админ"))
    }

    /**
     * The first "Боб" opens the chat from the list; once the chat is open, hasClickAction picks
     * the clickable "Боб" in it, which opens his profile.
     */
    private fun openBobsProfile() {
        waitFor(hasText("Боб"))
        compose.onNodeWithText("Боб").performClick()
        waitFor(hasText("Привет, Алиса!"))
        compose.onNode(hasText("Боб") and hasClickAction()).performClick()
    }

    /**
     * Fails with a timeout after ten seconds if no node ever matches.
     */
    private fun waitFor(matcher: SemanticsMatcher) = compose.waitUntil(10_000) {
        compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Counterpart of waitFor: waits until no node matches.
     */
    private fun waitGone(matcher: SemanticsMatcher) = compose.waitUntil(10_000) {
        compose.onAllNodes(matcher).fetchSemanticsNodes().isEmpty()
    }
}

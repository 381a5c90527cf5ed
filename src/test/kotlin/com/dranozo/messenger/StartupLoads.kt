package com.dranozo.messenger

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.lifecycleScope
import com.dranozo.messenger.api.Realtime
import com.dranozo.messenger.api.Session
import com.dranozo.messenger.data.Store
import com.dranozo.messenger.service.MessengerService
import com.dranozo.messenger.stub.StubServer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.job

/**
 * Waits until the loads that a logged-in MainActivity starts by itself have landed, so that none read
 * before a test's change lands after it and undoes it in Store: Store.bootstrap (profile, E2E keys, chat
 * list), the chat list of onResume and, with [service] and its realtime link up, that of the service's
 * online collector. The hello's chat list needs no wait: Store handles it before any later event.
 */
fun AndroidComposeTestRule<*, MainActivity>.awaitStartupLoads(service: MessengerService? = null) {
    // The online collector runs in the service's own scope, and its load in a child of its coroutine.
    val collectors = service?.let {
        (MessengerService::class.java.getDeclaredField("scope").apply { isAccessible = true }.get(it) as CoroutineScope).coroutineContext.job
    }
    if (collectors != null) waitUntil(10_000) { Realtime.connected.value }
    val token = Session.token
    waitUntil(20_000) {
        // MainActivity asks for the app version right after Store.bootstrap has returned.
        StubServer.asked("GET /api/app/version", token) > 0 &&
            activity.lifecycleScope.coroutineContext.job.children.none() &&
            collectors?.children?.none { it.children.any() } != false
    }
    // The last of them may have just handed its result to the main thread.
    waitForIdle()
}

/**
 * Opens settings from the chat list's menu and returns once the screen's own loads are in too (invites, key
 * backup, the profile last): what lands moves its rows and overwrites its fields. Store.bootstrap sets
 * Store.me as well, so its loads land first.
 */
fun AndroidComposeTestRule<*, MainActivity>.openSettings() {
    waitUntil(10_000) { onAllNodes(hasText("Боб")).fetchSemanticsNodes().isNotEmpty() }
    awaitStartupLoads()
    Store.me.value = null
    onNodeWithContentDescription("Меню").performClick()
    onNodeWithText("Настройки").performClick()
    waitUntil(10_000) { Store.me.value != null }
}

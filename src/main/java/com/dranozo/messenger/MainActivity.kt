/*
 * Single activity that hosts the whole Compose UI. onCreate reads the launch intent's chat, update
 * and call extras, lets the window show over the lock screen, asks for notification permission,
 * then builds a themed navigation graph whose start screen and side effects follow a remembered
 * loggedIn flag. A full-screen dialog covers the graph while CallManager reports a call that is
 * not minimized. onNewIntent re-applies call extras and recreates the activity for chat or update
 * requests, while onResume and onPause keep Store.appVisible in step with the foreground.
 */
package com.dranozo.messenger

import android.Manifest
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.lifecycleScope
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.dranozo.messenger.api.Session
import com.dranozo.messenger.call.CallManager
import com.dranozo.messenger.call.CallState
import com.dranozo.messenger.data.Store
import com.dranozo.messenger.service.MessengerService
import com.dranozo.messenger.ui.ChatListScreen
import com.dranozo.messenger.ui.ChatScreen
import com.dranozo.messenger.ui.LoginScreen
import com.dranozo.messenger.ui.NewChatScreen
import com.dranozo.messenger.ui.ProfileScreen
import com.dranozo.messenger.ui.SettingsScreen
import com.dranozo.messenger.ui.theme.TSMessengerTheme
import com.dranozo.messenger.ui.theme.ThemePrefs
import com.dranozo.messenger.update.AppUpdateManager
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    /**
     * Chat id taken from EXTRA_OPEN_CHAT in onCreate, where 0 means no chat was requested; it only
     * seeds the remembered pendingChat state once, so later writes do not reach an existing
     * Compose tree.
     */
    private var pendingChatId = 0
    /**
     * Plain field rather than Compose state, so writing it causes no recomposition; the update
     * effect reads it only when loggedIn changes and clears it after navigating.
     */
    private var pendingUpdate = false

    /**
     * The permission result is not acted on; the request is only launched.
     */
    private val notificationPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { }

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        // A missing intent or extra yields 0, which the pending-chat effect treats as nothing to
        // open.
        pendingChatId = intent?.getIntExtra(MainActivity.EXTRA_OPEN_CHAT, 0) ?: 0
        pendingUpdate = intent?.getBooleanExtra(MainActivity.EXTRA_OPEN_UPDATE, false) ?: false

        // Show over the lock screen and turn the screen on
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
            )
        }

        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions skip the
        // request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }

        // Call extras reach CallManager before setContent, so the first composition can already
        // read a non-idle call state and show the overlay.
        handleCallIntent(intent)

        setContent {
            val mode by ThemePrefs.mode.collectAsStateWithLifecycle()
            val dynamicColor by ThemePrefs.dynamicColor.collectAsStateWithLifecycle()
            val systemDark = isSystemInDarkTheme()
            // resolveDark gets the system setting so the stored mode can defer to it.
            val dark = mode.resolveDark(systemDark)

            TSMessengerTheme(darkTheme = dark, dynamicColor = dynamicColor) {
                val nav = rememberNavController()
                // Seeded from Session once per composition; afterwards only the login and logout
                // callbacks change it, and every LaunchedEffect below is keyed on it.
                var loggedIn by remember { mutableStateOf(Session.isLoggedIn()) }
                val pendingChat = remember { mutableIntStateOf(pendingChatId) }
                val callState by CallManager.state.collectAsStateWithLifecycle()
                val callMinimized by CallManager.minimized.collectAsStateWithLifecycle()
                val activity = this@MainActivity

                // The dialog ignores dismiss requests and has back and outside-tap dismissal
                // turned off, so it leaves only when the user minimizes or the call returns to
                // Idle.
                if (callState !is CallState.Idle && !callMinimized) {
                    Dialog(
                        onDismissRequest = {},
                        properties = DialogProperties(
                            dismissOnBackPress = false,
                            dismissOnClickOutside = false,
                            usePlatformDefaultWidth = false,
                            decorFitsSystemWindows = false,
                        ),
                    ) {
                        com.dranozo.messenger.ui.call.CallOverlay(
                            onMinimize = { CallManager.minimize() },
                        )
                    }
                }

                // Runs on the first composition when already logged in and again on each switch to
                // true; the service starts before Store begins listening and bootstrapping, and
                // the update check runs without a notification.
                LaunchedEffect(loggedIn) {
                    if (loggedIn) {
                        MessengerService.start(activity)
                        Store.startListening()
                        Store.bootstrap()
                        AppUpdateManager.check(activity, notify = false)
                    }
                }

                // Keyed on loggedIn as well, so a chat requested before login is opened once login
                // completes; resetting to 0 stops the effect from navigating again. The extra goes
                // too: a rotation re-creates the activity with this intent and its restored screens.
                LaunchedEffect(pendingChat.intValue, loggedIn) {
                    // For example, an extra of 42 navigates to "chat/42" once loggedIn is true; a
                    // value of 0 or below does nothing.
                    if (loggedIn && pendingChat.intValue > 0) {
                        nav.navigate("chat/${pendingChat.intValue}")
                        pendingChat.intValue = 0
                        intent.removeExtra(MainActivity.EXTRA_OPEN_CHAT)
                    }
                }

                // The update notification opens settings, where the update section is.
                LaunchedEffect(loggedIn) {
                    // pendingUpdate is read only here, so an update request that arrives before
                    // login is honoured on the later switch to true.
                    if (loggedIn && pendingUpdate) {
                        nav.navigate("settings")
                        pendingUpdate = false
                        intent.removeExtra(MainActivity.EXTRA_OPEN_UPDATE)
                    }
                }

                // startDestination is only the initial choice; after login or logout the callbacks
                // navigate explicitly.
                NavHost(
                    navController = nav,
                    startDestination = if (loggedIn) "chats" else "login",
                ) {
                    composable("login") {
                        LoginScreen(
                            onLoggedIn = {
                                loggedIn = true
                                nav.navigate("chats") {
                                    // Removing "login" from the back stack means back from the
                                    // chat list does not return to the login screen.
                                    popUpTo("login") { inclusive = true }
                                }
                            },
                        )
                    }
                    composable("chats") {
                        ChatListScreen(
                            onOpenChat = { id -> nav.navigate("chat/$id") },
                            onNewChat = { nav.navigate("new") },
                            onOpenProfile = { nav.navigate("profile/${Session.userId}") },
                            onOpenSettings = { nav.navigate("settings") },
                        )
                    }
                    // A missing or non-numeric chatId argument becomes 0 and is still passed to
                    // ChatScreen.
                    composable("chat/{chatId}") { entry ->
                        val chatId = entry.arguments?.getString("chatId")?.toIntOrNull() ?: 0
                        ChatScreen(
                            chatId = chatId,
                            onBack = { nav.popBackStack() },
                            onOpenProfile = { uid -> nav.navigate("profile/$uid") },
                        )
                    }
                    // userId is parsed the same way, falling back to 0.
                    composable("profile/{userId}") { entry ->
                        val userId = entry.arguments?.getString("userId")?.toIntOrNull() ?: 0
                        ProfileScreen(
                            userId = userId,
                            onBack = { nav.popBackStack() },
                            onOpenChat = { peerId ->
                                nav.popBackStack()
                                nav.navigate("chat/$peerId")
                            },
                        )
                    }
                    composable("new") {
                        NewChatScreen(
                            onBack = { nav.popBackStack() },
                            onOpenChat = { id ->
                                nav.popBackStack()
                                nav.navigate("chat/$id")
                            },
                        )
                    }
                    composable("settings") {
                        SettingsScreen(
                            onBack = { nav.popBackStack() },
                            onLoggedOut = {
                                MessengerService.stop(activity)
                                Store.reset()
                                loggedIn = false
                                nav.navigate("login") {
                                    popUpTo(0) { inclusive = true }
                                }
                            },
                        )
                    }
                }
            }
        }
    }

    /**
     * The call extras are handled on every new intent; only a positive chat id or the update extra
     * rebuilds the activity, so the Compose tree and its remembered pending chat are created afresh.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes the recreated activity read this intent's extras in onCreate.
        setIntent(intent)
        handleCallIntent(intent)
        // For example, id 7 triggers recreate(), while 0 with no update extra only processes call
        // extras and leaves the UI as it is.
        val id = intent.getIntExtra(MainActivity.EXTRA_OPEN_CHAT, 0)
        if (id > 0 || intent.getBooleanExtra(MainActivity.EXTRA_OPEN_UPDATE, false)) {
            pendingChatId = id
            recreate()
        }
    }

    /**
     * Shared by onCreate and onNewIntent; a missing call_id reads as 0, which skips both branches.
     */
    private fun handleCallIntent(intent: Intent?) {
        if (intent == null) return
        val callId = intent.getIntExtra("call_id", 0)
        val callerId = intent.getIntExtra("caller_id", 0)
        val callerName = intent.getStringExtra("caller_name") ?: ""
        val kind = intent.getStringExtra("call_kind") ?: "voice"
        // Answering is requested either by the extra or by the CALL_ANSWER action, so either form
        // of intent works.
        val answer = intent.getBooleanExtra("answer_call", false) ||
            intent.action == "com.dranozo.messenger.CALL_ANSWER"

        // The incoming call is registered even when logged out; only answering below requires a
        // session.
        if (callId > 0) {
            CallManager.ensureIncomingFromExtras(callId, callerId, callerName, kind)
        }

        if (answer && callId > 0 && Session.isLoggedIn()) {
            // Runs in lifecycleScope, so the answer coroutine is cancelled if the activity is
            // destroyed.
            lifecycleScope.launch {
                CallManager.answerCall(this@MainActivity, callId)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Store.appVisible is true only between onResume and onPause.
        Store.appVisible = true
        // The ready state is refreshed on each resume, not only at startup.
        AppUpdateManager.refreshReadyState(this)
        lifecycleScope.launch {
            // The chat list is refreshed on each return to the foreground, and only when a session
            // exists.
            if (Session.isLoggedIn()) Store.refreshChats()
        }
    }

    override fun onPause() {
        super.onPause()
        Store.appVisible = false
    }

    /**
     * Intent extra keys shared with whatever builds intents that open this activity.
     */
    companion object {
        const val EXTRA_OPEN_CHAT = "open_chat"
        const val EXTRA_OPEN_CALL = "open_call"
        const val EXTRA_OPEN_UPDATE = "open_update"
    }
}

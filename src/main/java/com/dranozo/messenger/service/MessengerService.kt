/*
 * Runs as a foreground service while a session exists, keeping the realtime connection alive,
 * turning incoming messages into chat notifications and showing the connection state in its own
 * ongoing notification. onCreate prepares the notification channels and the call context, enters
 * the foreground with the "connecting" text, then starts two collectors on the main-thread scope.
 * onStartCommand reposts the foreground notification with the current state and starts Store
 * listening and Realtime. The companion's start and stop are the entry points, and onDestroy
 * cancels the collectors and stops Realtime.
 */
package com.dranozo.messenger.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.ServiceCompat
import com.dranozo.messenger.api.Realtime
import com.dranozo.messenger.api.Session
import com.dranozo.messenger.call.CallManager
import com.dranozo.messenger.call.CallNotifications
import com.dranozo.messenger.data.Store
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

// Держит соединение с сервером и показывает фоновое уведомление сервиса.
class MessengerService : Service() {

    /**
     * SupervisorJob keeps one failing collector from cancelling the other, and Main.immediate runs
     * both on the main thread until onDestroy cancels the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    override fun onCreate() {
        super.onCreate()
        Notifications.createChannels(this)
        CallNotifications.createChannel(this)
        CallManager.ensureContext(this)
        // The service must call startForeground soon after startForegroundService, so it does so
        // here before the connection state is known, showing "connecting".
        startInForeground(false)
        // входящие сообщения → уведомления
        scope.launch { Store.incoming.collect { Notifications.showMessage(this@MessengerService, it) } }
        // мягко отражаем состояние соединения в фоновом уведомлении сервиса.
        scope.launch {
            Realtime.connected.collect { online ->
                Notifications.updateService(this@MessengerService, online)
                // Every time the collector sees online as true, chats are reloaded through Store.
                if (online) Store.refreshChats()
            }
        }
    }
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A logged-out start stops the service, and START_NOT_STICKY keeps the system from
        // recreating it.
        if (!Session.isLoggedIn()) { stopSelf(); return START_NOT_STICKY }
        // onStartCommand can run many times, and each run reposts the foreground notification with
        // the current connection value.
        startInForeground(Realtime.connected.value)
        Store.startListening()
        Realtime.start()
        return START_STICKY           // если ОС убьёт — поднимет снова
    }
    override fun onDestroy() { scope.cancel(); Realtime.stop(); super.onDestroy() }
    override fun onBind(intent: Intent?): IBinder? = null

    private fun startInForeground(online: Boolean) {
        val n = Notifications.serviceNotification(this, online)
        // From API 34 the special-use foreground type is passed; 0 passes no type on older
        // versions.
        val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE else 0
        ServiceCompat.startForeground(this, Notifications.SERVICE_NOTIFICATION_ID, n, type)
    }

    companion object {
        /**
         * Does nothing without a session, and if the system refuses startForegroundService the
         * exception is swallowed, so the service simply doesn't start.
         */
        fun start(context: Context) {
            if (!Session.isLoggedIn()) return
            val i = Intent(context, MessengerService::class.java)
            try {
                context.startForegroundService(i)
            } catch (_: Exception) { /* ОС может не пустить запуск из фона */ }
        }
        fun stop(context: Context) { context.stopService(Intent(context, MessengerService::class.java)) }
    }
}

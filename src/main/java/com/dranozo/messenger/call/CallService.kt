package com.dranozo.messenger.call

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.ServiceCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * Foreground-service host for active call state.
 */
class CallService : Service() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    override fun onCreate() {
        super.onCreate()
        CallNotifications.createChannel(this)
        // Enter the foreground at once: a service started with startForegroundService must call
        // startForeground promptly or the system stops the app.
        promoteFg("Звонок")
        scope.launch {
            // collectLatest abandons handling of a state as soon as a newer one arrives.
            CallManager.state.collectLatest { state ->
                when (state) {
                    is CallState.Incoming -> promoteFg("Входящий: ${state.callerName.ifBlank { "звонок" }}")
                    is CallState.Outgoing -> promoteFg("Исходящий звонок")
                    is CallState.Active -> {
                        // Once answered, the ringing notification is removed, leaving only the
                        // ongoing one.
                        CallNotifications.cancelIncoming(this@CallService)
                        promoteFg("Разговор")
                    }
                    is CallState.Ended, CallState.Idle -> stopSelf()
                }
            }
        }
    }

    /**
     * START_STICKY asks the system to recreate the service if its process is killed.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        // Stops the collector so no later state reaches promoteFg or stopSelf after destroy.
        scope.cancel()
        super.onDestroy()
    }

    private fun promoteFg(title: String) {
        // Foreground types exist from API 29; API 34 and later add the special-use type.
        val type = when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE ->
                ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE or
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ->
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
            else -> 0
        }
        try {
            // The fixed id 4302 makes every call replace the same notification.
            ServiceCompat.startForeground(
                this,
                4302,
                CallNotifications.buildOngoing(this, title),
                type
            )
        } catch (_: Exception) {
            // Microphone use may not start from the background (API 34+). The service still enters
            // the foreground without it, since one started by startForegroundService that never
            // does gets the app stopped by the system; once the call is answered in the app, the
            // next state brings the microphone type back.
            runCatching {
                ServiceCompat.startForeground(
                    this, 4302, CallNotifications.buildOngoing(this, title),
                    type and ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE.inv(),
                )
            }
        }
    }

    companion object {
        /** Starts the service as a foreground service. */
        fun start(context: Context) {
            val intent = Intent(context, CallService::class.java)
            try {
                context.startForegroundService(intent)
            } catch (_: Exception) {
                // The system may refuse a foreground-service start; ignore it.
            }
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, CallService::class.java))
        }
    }
}

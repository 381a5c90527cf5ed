/*
 * Application class that sets up the app's singletons once in onCreate and then follows whether
 * any screen is visible. It stores itself in the companion so getInstance() works from the first
 * init call onward. Next it initialises the session, stores and preferences and creates the
 * notification channels. It then starts store listening, schedules the update check and prepares
 * the call manager. A process-lifecycle observer keeps Store.appVisible current, and for a
 * logged-in user it starts the service and sets the away status. Coil image loading reuses the
 * API's HTTP client.
 */
package com.dranozo.messenger

import android.app.Application
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import coil.ImageLoader
import coil.ImageLoaderFactory
import com.dranozo.messenger.api.Net
import com.dranozo.messenger.api.Realtime
import com.dranozo.messenger.api.Session
import com.dranozo.messenger.call.CallManager
import com.dranozo.messenger.call.CallNotifications
import com.dranozo.messenger.call.CallPrefs
import com.dranozo.messenger.data.Drafts
import com.dranozo.messenger.data.Store
import com.dranozo.messenger.service.MessengerService
import com.dranozo.messenger.service.Notifications
import com.dranozo.messenger.ui.theme.ThemePrefs
import com.dranozo.messenger.update.AppUpdateManager
import com.dranozo.messenger.update.UpdateCheckWorker

open class MessengerApp : Application(), ImageLoaderFactory {

    override fun onCreate() {
        super.onCreate()
        // Assigned before any init call, so code run from the calls below can already use
        // getInstance().
        instance = this
        Session.init(this)
        Store.init(this)
        Drafts.init(this)
        ThemePrefs.init(this)
        CallPrefs.init(this)
        Notifications.createChannels(this)
        CallNotifications.createChannel(this)
        AppUpdateManager.createChannel(this)
        Store.startListening()
        UpdateCheckWorker.schedule(this)
        CallManager.ensureContext(this)

        // Слушаем видимость приложения: на переднем плане запускаем сервис и
        // снимаем статус «отошёл», при уходе в фон — ставим его.
        ProcessLifecycleOwner.get().lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onStart(owner: LifecycleOwner) {
                // Visibility is updated even when nobody is logged in; only the service start and
                // away status depend on the session.
                Store.appVisible = true
                if (Session.isLoggedIn()) {
                    // Runs on every return to the foreground, not just once, so the service is
                    // started again after each background period.
                    MessengerService.start(this@MessengerApp)
                    Realtime.setAway(false)
                }
            }

            override fun onStop(owner: LifecycleOwner) {
                Store.appVisible = false
                if (Session.isLoggedIn()) Realtime.setAway(true)
            }
        })
    }

    // Coil-загрузчик с тем же HTTP-клиентом, что и у API.
    override fun newImageLoader(): ImageLoader {
        // Sharing Net.client means image requests go through the same client configuration as the
        // API calls.
        return ImageLoader.Builder(this)
            .okHttpClient { Net.client }
            .crossfade(true)
            .build()
    }

    companion object {
        /**
         * lateinit, so calling getInstance() before onCreate has run throws
         * UninitializedPropertyAccessException.
         */
        private lateinit var instance: MessengerApp
        fun getInstance(): MessengerApp = instance
    }
}

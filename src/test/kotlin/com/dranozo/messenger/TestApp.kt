package com.dranozo.messenger

import android.content.pm.ProviderInfo
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.work.impl.WorkManagerImpl
import com.dranozo.messenger.stub.AndroidKeyStoreStub

/**
 * The host's part under Robolectric: what the device has before the app starts. The AndroidKeyStore
 * stand-in is installed, and androidx.startup's provider runs as the OS runs manifest providers
 * before Application.onCreate (Robolectric starts them too late for MessengerApp).
 */
class TestApp : MessengerApp() {
    override fun onCreate() {
        AndroidKeyStoreStub.install()
        newProcess()
        InitializationProvider().attachInfo(this, ProviderInfo().apply { authority = "$packageName.androidx-startup" })
        super.onCreate()
    }

    /**
     * A device starts each run in a new process; Robolectric keeps androidx's process-wide singletons from
     * the test before. The process lifecycle gets the stop its last activity posted, and startup and
     * WorkManager are initialised again for this Application.
     */
    private fun newProcess() {
        val owner = ProcessLifecycleOwner.get()
        for (name in listOf("dispatchPauseIfNeeded", "dispatchStopIfNeeded")) {
            owner.javaClass.getMethod("$name\$lifecycle_process").invoke(owner)
        }
        AppInitializer::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        WorkManagerImpl::class.java.getDeclaredField("sDefaultInstance").apply { isAccessible = true }.set(null, null)
        WorkManagerImpl.setDelegate(null)
    }
}

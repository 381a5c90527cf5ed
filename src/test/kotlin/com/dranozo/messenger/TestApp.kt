package com.dranozo.messenger

import androidx.startup.InitializationProvider
import android.content.pm.ProviderInfo
import com.dranozo.messenger.stub.AndroidKeyStoreStub

/**
 * The host's part under Robolectric: what the device has before the app starts. The AndroidKeyStore
 * stand-in is installed, and androidx.startup's provider runs as the OS runs manifest providers
 * before Application.onCreate (Robolectric starts them too late for MessengerApp).
 */
class TestApp : MessengerApp() {
    override fun onCreate() {
        AndroidKeyStoreStub.install()
        InitializationProvider().attachInfo(this, ProviderInfo().apply { authority = "$packageName.androidx-startup" })
        super.onCreate()
    }
}

package com.dranozo.messenger

import android.content.pm.ProviderInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import androidx.core.content.FileProvider
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.work.impl.WorkManagerImpl
import com.dranozo.messenger.stub.AndroidKeyStoreStub
import com.dranozo.messenger.stub.StubServer
import java.io.File
import java.security.KeyStore
import org.robolectric.Shadows.shadowOf

/**
 * The host's part under Robolectric: what the device has before the app starts. The AndroidKeyStore
 * stand-in is installed, and androidx.startup's provider runs as the OS runs manifest providers
 * before Application.onCreate (Robolectric starts them too late for MessengerApp). The installed app is
 * signed with the stand-in update key that the stand-in server's APK is signed with.
 */
class TestApp : MessengerApp() {
    override fun onCreate() {
        AndroidKeyStoreStub.install()
        val signer = KeyStore.getInstance("PKCS12").apply {
            File(StubServer.dir, "server/update-signer.p12").inputStream().use { load(it, "changeit".toCharArray()) }
        }.getCertificate("update")
        shadowOf(packageManager).getInternalMutablePackageInfo(packageName).signingInfo =
            SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature(signer.encoded))) }
        newProcess()
        InitializationProvider().attachInfo(this, ProviderInfo().apply { authority = "$packageName.androidx-startup" })
        super.onCreate()
    }

    /**
     * A device starts each run in a new process; Robolectric keeps androidx's process-wide singletons from
     * the test before. The process lifecycle gets the stop its last activity posted, startup and
     * WorkManager are initialised again for this Application, and FileProvider forgets the file roots
     * (under the app's data dir) of the Application before.
     */
    private fun newProcess() {
        val owner = ProcessLifecycleOwner.get()
        for (name in listOf("dispatchPauseIfNeeded", "dispatchStopIfNeeded")) {
            owner.javaClass.getMethod("$name\$lifecycle_process").invoke(owner)
        }
        AppInitializer::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        WorkManagerImpl::class.java.getDeclaredField("sDefaultInstance").apply { isAccessible = true }.set(null, null)
        WorkManagerImpl.setDelegate(null)
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }
}

package com.talbelix.tjpz

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import com.talbelix.tjpz.data.local.resetDatabase
import com.talbelix.tjpz.data.remote.ApiFactory
import com.talbelix.tjpz.data.remote.AppPrefs
import com.talbelix.tjpz.data.remote.AuthApi
import com.talbelix.tjpz.data.remote.DeviceLoginRequest
import com.talbelix.tjpz.data.remote.RelayPairingEngine
import com.talbelix.tjpz.data.remote.RelayHealth
import com.talbelix.tjpz.data.remote.RelayKeyHolder
import com.talbelix.tjpz.data.remote.dataStore
import com.talbelix.tjpz.data.repository.LanLinkMonitor
import com.talbelix.tjpz.stubs.StubBackend
import com.talbelix.tjpz.ui.common.ScanEcho
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import java.io.File

/** The stub backend on loopback, and the app's process-wide state emptied and pointed at it. */
class StubEnv : AutoCloseable {
    val ctx: Context = ApplicationProvider.getApplicationContext()
    val stub = StubBackend(seed = File("stubs/seed.json"))
    val prefs = AppPrefs(ctx)

    init {
        // The lifecycle library keeps its first AndroidViewModelFactory, with its Application, for the process; each
        // test's view models are to get this test's app.
        androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        // WorkManager too keeps its first instance, bound to the first test's app: this test's app gets its own, and
        // what was scheduled at the start is not left to run beside the test.
        WorkManager.getInstance(ctx).cancelAllWork().result.get()
        for (f in listOf("sDelegatedInstance", "sDefaultInstance")) {
            androidx.work.impl.WorkManagerImpl::class.java.getDeclaredField(f).apply { isAccessible = true }.set(null, null)
        }
        WorkManager.getInstance(ctx).cancelAllWork().result.get()
        runBlocking {
            // The LAN probe loop that the first app of this JVM started writes the relay key it last read back into
            // RelayKeyHolder, and would undo this test's pairing now and then; the tests run without it.
            (LanLinkMonitor::class.java.getDeclaredField("job").apply { isAccessible = true }.get(null) as Job?)?.cancelAndJoin()
            // One edit, so the relay base is never unset while a relay key may still be held.
            ctx.dataStore.edit {
                it.clear()
                it[stringPreferencesKey("server_base")] = stub.serverBase
                it[stringPreferencesKey("relay_base")] = stub.relayBase
            }
        }
        RelayKeyHolder.update(null)
        // 「上一扫」 keeps the last test's echo otherwise
        @Suppress("UNCHECKED_CAST")
        (ScanEcho::class.java.getDeclaredField("_state").apply { isAccessible = true }.get(null) as MutableStateFlow<Any?>).value = null
        RelayHealth.update(RelayHealth.State.UNKNOWN)
        ApiFactory.authInterceptor().updateToken(null)
    }

    /** Pairs and logs in as the login screen does, leaving the device bound with a saved token. */
    fun pairAndBind(): String = runBlocking {
        val deviceId = prefs.getOrCreateDeviceId()
        val out = RelayPairingEngine(prefs).pair(deviceId)
        RelayKeyHolder.update(out.relayKey)
        val login = ApiFactory.serverRetrofit(stub.serverBase, ApiFactory.authInterceptor()).create(AuthApi::class.java)
            .deviceLogin(DeviceLoginRequest(out.keyCode, deviceId)).data!!
        prefs.saveAuth(login.token, login.user!!.username, login.user!!.name)
        prefs.setBound(login.user!!.username)
        ApiFactory.authInterceptor().updateToken(login.token)
        deviceId
    }

    /** The LAN probe loop again, on this test's app, for a test of the monitor itself. */
    fun startLanLinkMonitor() {
        LanLinkMonitor::class.java.getDeclaredField("started").apply { isAccessible = true }.set(null, false)
        LanLinkMonitor.start(ctx)
    }

    override fun close() {
        // Writes the app queued (the last route, say) land before the next test clears the settings.
        runBlocking { ctx.dataStore.edit { } }
        stub.close()
        resetDatabase()
    }
}

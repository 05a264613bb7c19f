package com.talbelix.tjpz

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import com.talbelix.tjpz.data.local.resetDatabase
import com.talbelix.tjpz.data.remote.ApiFactory
import com.talbelix.tjpz.data.remote.AppPrefs
import com.talbelix.tjpz.data.remote.RelayHealth
import com.talbelix.tjpz.data.remote.RelayKeyHolder
import com.talbelix.tjpz.data.remote.dataStore
import com.talbelix.tjpz.stubs.StubBackend
import kotlinx.coroutines.runBlocking
import java.io.File

/** The stub backend on loopback, and the app's process-wide state emptied and pointed at it. */
class StubEnv : AutoCloseable {
    val ctx: Context = ApplicationProvider.getApplicationContext()
    val stub = StubBackend(seed = File("stubs/seed.json"))
    val prefs = AppPrefs(ctx)

    init {
        // What the app scheduled at its start is not left to run beside the test.
        WorkManager.getInstance(ctx).cancelAllWork()
        runBlocking {
            // One edit, so the relay base is never unset while a relay key may still be held.
            ctx.dataStore.edit {
                it.clear()
                it[stringPreferencesKey("server_base")] = stub.serverBase
                it[stringPreferencesKey("relay_base")] = stub.relayBase
            }
        }
        RelayKeyHolder.update(null)
        RelayHealth.update(RelayHealth.State.UNKNOWN)
        ApiFactory.authInterceptor().updateToken(null)
    }

    override fun close() {
        stub.close()
        resetDatabase()
    }
}

/*
 * Polls the sync repository for connection health once a minute and publishes each successful
 * result as a ConnInfo in a nullable StateFlow. connJob holds the polling loop. startConnMonitor
 * replaces it, stopConnMonitor cancels and forgets it, and onCleared cancels it when the ViewModel
 * goes away.
 */
package com.talbelix.tjpz.ui.home

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.talbelix.tjpz.TjpzApp
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class HomeViewModel(app: Application) : AndroidViewModel(app) {
    data class ConnInfo(
        val relayOk: Boolean, val relayUploadOk: Boolean, val serverOk: Boolean,
        val networkOk: Boolean = true, val pendingCount: Int = 0,
    )
    /**
     * Stays null until a check succeeds, and a failed check keeps the previous value.
     */
    private val _conn = MutableStateFlow<ConnInfo?>(null)
    val conn: StateFlow<ConnInfo?> = _conn
    private var connJob: Job? = null

    /** Starts a single polling loop (once a minute), cancelling any previous one. */
    fun startConnMonitor() {
        // Cancelling first keeps at most one loop running.
        connJob?.cancel()
        connJob = viewModelScope.launch {
            while (true) {
                // Exceptions from checkConnections are dropped, and the loop waits for the next
                // round.
                runCatching { getApplication<TjpzApp>().syncRepository().checkConnections() }
                    .getOrNull()
                    ?.let { st ->
                        _conn.value = ConnInfo(
                            relayOk = st.relayOk,
                            relayUploadOk = st.relayUploadOk,
                            serverOk = st.serverOk,
                            networkOk = st.networkOk,
                            pendingCount = st.pendingCount,
                        )
                    }
                // The first check runs at once, and each later one follows 60 000 ms after the
                // previous round.
                delay(60_000)
            }
        }
    }

    fun stopConnMonitor() {
        connJob?.cancel()
        connJob = null
    }

    override fun onCleared() {
        connJob?.cancel()
        super.onCleared()
    }
}

package com.talbelix.tjpz.ui.home

import kotlinx.coroutines.awaitCancellation

/** Runs the connection monitor until the calling coroutine is cancelled. */
private suspend fun HomeViewModel.monitorConnections() {
    startConnMonitor()
    // Runs on cancellation too, so the polling loop never outlives the caller.
    try { awaitCancellation() } finally { stopConnMonitor() }
}

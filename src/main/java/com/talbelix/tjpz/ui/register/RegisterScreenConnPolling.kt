package com.talbelix.tjpz.ui.register

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.awaitCancellation

// Keeps connection polling switched on until the scope is cancelled.
private suspend fun CoroutineScope.pollConnection(viewModel: RegisterViewModel) {
    viewModel.setConnPolling(true)
    // The finally also runs on cancellation, so polling is always switched off.
    try {
        awaitCancellation()
    } finally {
        viewModel.setConnPolling(false)
    }
}

/*
 * Shuts down the camera executor held in shared state when the Compose effect that owns it leaves
 * composition.
 */
package com.talbelix.tjpz.ui.camera

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import java.util.concurrent.ExecutorService

class CaptureExecutorDisposable(private val cameraExecutorState: MutableState<ExecutorService?>) : DisposableEffectResult {
    override fun dispose() {
        val cameraExecutor = cameraExecutorState.value
        // A null value means no executor is set, so there is nothing to stop.
        if (cameraExecutor != null) {
            cameraExecutor.shutdown()
        }
    }
}

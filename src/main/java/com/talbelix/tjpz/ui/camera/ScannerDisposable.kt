/*
 * Releases scanner resources when the owning Compose effect is disposed, closing the barcode
 * scanner in scannerRef and shutting down the analysis executor.
 */
package com.talbelix.tjpz.ui.camera

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import com.google.mlkit.vision.barcode.BarcodeScanner
import java.util.concurrent.ExecutorService

class ScannerDisposable(
    private val effectScope: DisposableEffectScope,
    private val scannerRef: Array<BarcodeScanner?>,
    private val cameraExecutorState: MutableState<ExecutorService?>,
) : DisposableEffectResult {
    override fun dispose() {
        // Any exception from close() is swallowed, so the slot is still cleared and the executor
        // still shut down.
        runCatching {
            scannerRef[0]?.close()
        }
        // With slot 0 cleared, a repeated dispose finds null and skips close().
        scannerRef[0] = null
        val cameraExecutor = cameraExecutorState.value
        if (cameraExecutor != null) {
            cameraExecutor.shutdown()
        }
    }
}

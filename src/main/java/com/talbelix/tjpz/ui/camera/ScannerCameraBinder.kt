/*
 * Captures every argument bindScannerCamera needs into a Runnable so scanner binding can be
 * deferred, for example until the camera provider future completes. scannerRef is a one-element
 * array and cameraExecutorState a Compose state, both shared with ScannerDisposable, which closes
 * the scanner in slot 0 and shuts the executor down. The barcode states and onResult are the same
 * kinds that BarcodeFrameAnalyzer takes.
 */
package com.talbelix.tjpz.ui.camera

import androidx.camera.core.Camera
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture
import com.google.mlkit.vision.barcode.BarcodeScanner
import java.util.concurrent.ExecutorService
import kotlin.jvm.internal.Ref

class ScannerCameraBinder(
    val cameraProviderFuture: ListenableFuture<ProcessCameraProvider>,
    val cameraTag: String,
    val scannerRef: Array<BarcodeScanner?>,
    val boxScope: BoxScope,
    val previewView: PreviewView,
    val cameraExecutorState: MutableState<ExecutorService?>,
    val processingState: MutableState<Boolean>,
    val lastCodeState: MutableState<String?>,
    val lastScanAtState: MutableState<Long>,
    val overlayState: MutableState<Boolean>,
    val onResult: (String) -> Unit,
    val cameraRef: Ref.ObjectRef<Camera?>,
    val lifecycleOwner: LifecycleOwner,
) : Runnable {

    override fun run() {
        // Runs on whichever executor this Runnable is registered with.
        bindScannerCamera(
            cameraProviderFuture, cameraTag, scannerRef, boxScope, previewView, cameraExecutorState,
            processingState, lastCodeState, lastScanAtState, overlayState, onResult, cameraRef, lifecycleOwner
        )
    }
}

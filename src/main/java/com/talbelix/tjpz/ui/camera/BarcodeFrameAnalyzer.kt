/*
 * Adapts CameraX's ImageAnalysis.Analyzer interface to analyzeBarcodeFrame, passing each frame on
 * with the scanner, shared Compose states and result callback held as fields.
 */
package com.talbelix.tjpz.ui.camera

import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.compose.runtime.MutableState
import com.google.mlkit.vision.barcode.BarcodeScanner

class BarcodeFrameAnalyzer(
    val scanner: BarcodeScanner,
    val processingState: MutableState<Boolean>,
    val lastCodeState: MutableState<String?>,
    val lastScanAtState: MutableState<Long>,
    val overlayState: MutableState<Boolean>,
    val onResult: (String) -> Unit,
) : ImageAnalysis.Analyzer {

    override fun analyze(proxy: ImageProxy) {
        // CameraX delivers no further frames until this proxy is closed, and this method does not
        // close it itself.
        analyzeBarcodeFrame(scanner, processingState, lastCodeState, lastScanAtState, overlayState, onResult, proxy)
    }
}

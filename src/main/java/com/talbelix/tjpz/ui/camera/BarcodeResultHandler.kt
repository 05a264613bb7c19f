/*
 * Wraps handleDetectedBarcodes as a function object over a barcode list, so the image size and
 * shared states captured at construction travel with it.
 */
package com.talbelix.tjpz.ui.camera

import androidx.compose.runtime.MutableState

class BarcodeResultHandler(
    val imageWidth: Int,
    val imageHeight: Int,
    val lastCodeState: MutableState<String?>,
    val lastScanAtState: MutableState<Long>,
    val overlayState: MutableState<Boolean>,
    val onResult: (String) -> Unit,
    val processingState: MutableState<Boolean>,
) : (List<*>) -> Any? {

    /**
     * The list is untyped, so its elements reach handleDetectedBarcodes unchecked.
     */
    override fun invoke(barcodes: List<*>): Any? {
        return handleDetectedBarcodes(
            imageWidth, imageHeight, lastCodeState, lastScanAtState, overlayState, onResult, processingState, barcodes
        )
    }
}

package com.talbelix.tjpz.ui.camera

import androidx.camera.view.PreviewView
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture
import kotlin.jvm.internal.Ref

/**
 * Holds the values bindCaptureCamera needs so the binding can run as a no-argument Runnable once
 * the provider future completes.
 */
class CaptureCameraBinder(
    val cameraProviderFuture: ListenableFuture<*>,
    val cameraTag: String,
    val boxScope: BoxScope,
    val previewView: PreviewView,
    val imageCaptureState: MutableState<*>,
    val videoCaptureState: MutableState<*>,
    val cameraRef: Ref.ObjectRef<*>,
    val lifecycleOwner: LifecycleOwner,
) : Runnable {

    override fun run() {
        bindCaptureCamera(
            cameraProviderFuture, cameraTag, boxScope, previewView, imageCaptureState, videoCaptureState,
            cameraRef, lifecycleOwner
        )
    }
}

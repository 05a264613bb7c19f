/*
 * Packs the arguments of bindCaptureCamera into a Runnable so binding can run later, for example
 * once the camera provider future completes. The capture states and cameraRef are shared holders,
 * so whatever bindCaptureCamera stores in them is visible to the code that created this object.
 */
package com.talbelix.tjpz.ui.camera

import androidx.camera.core.Camera
import androidx.camera.core.ImageCapture
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.Recorder
import androidx.camera.video.VideoCapture
import androidx.camera.view.PreviewView
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture
import kotlin.jvm.internal.Ref

class CaptureCameraBinder(
    val cameraProviderFuture: ListenableFuture<ProcessCameraProvider>,
    val cameraTag: String,
    val boxScope: BoxScope,
    val previewView: PreviewView,
    val imageCaptureState: MutableState<ImageCapture?>,
    val videoCaptureState: MutableState<VideoCapture<Recorder>?>,
    val cameraRef: Ref.ObjectRef<Camera?>,
    val lifecycleOwner: LifecycleOwner,
) : Runnable {

    override fun run() {
        // Runs on whichever executor this Runnable is registered with.
        bindCaptureCamera(
            cameraProviderFuture, cameraTag, boxScope, previewView, imageCaptureState, videoCaptureState,
            cameraRef, lifecycleOwner
        )
    }
}

/*
 * Handles one press on the capture control: recording starts as soon as the finger goes down, and
 * the release decides the result. A short press stops the video, discards it and takes a photo; a
 * longer press stops the video and keeps it; a cancelled press discards it. The recording, path,
 * start and elapsed-second states are shared with the caller, and discardVideoState is set before
 * each stop() call.
 */
package com.talbelix.tjpz.ui.camera

import android.content.Context
import android.widget.Toast
import androidx.camera.core.ImageCapture
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.VideoCapture
import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState
import com.talbelix.tjpz.ui.common.SoundFx

suspend fun captureTapGesture(
    scope: PressGestureScope,
    context: Context,
    videoStartRef: LongArray,
    finishVideo: (String, Int) -> Unit,
    onCorrupt: () -> Unit,
    imageCaptureState: MutableState<ImageCapture?>,
    videoCaptureState: MutableState<VideoCapture<Recorder>?>,
    discardVideoState: MutableState<Boolean>,
    recordingState: MutableState<Recording?>,
    recordingPathState: MutableState<String?>,
    recordingStartState: MutableState<Long?>,
    elapsedSecState: MutableState<Int>,
    onCaptured: (kind: String, path: String, recordingStart: Long?, sizeBytes: Long) -> Unit,
) {
    val ic = imageCaptureState.value
    val vc = videoCaptureState.value
    // Both use cases must be present, since every press starts a video and may end in a photo.
    if (ic == null || vc == null) {
        SoundFx.playError()
        Toast.makeText(context, "相机未就绪，请稍候再试", Toast.LENGTH_SHORT).show()
        return
    }
    val downAt = System.currentTimeMillis()
    // The one-element array lets the caller read the press time outside this function.
    videoStartRef[0] = downAt
    discardVideoState.value = false
    // recordingStartState stays null until this start callback runs, which the release branches
    // below use to tell whether a recording exists.
    startVideo(vc, context, { rec, path ->
        recordingState.value = rec
        recordingPathState.value = path
        recordingStartState.value = downAt
        elapsedSecState.value = 0
    }, finishVideo)
    // Suspends until the finger lifts (true) or the gesture is cancelled (false).
    val released = scope.tryAwaitRelease()
    if (released) {
        val pressDurationMs = System.currentTimeMillis() - downAt
        // A short press drops the started video and takes a photo instead
        if (pressDurationMs < 500 && recordingStartState.value != null) {
            discardVideoState.value = true
            recordingState.value?.stop()
            recordingState.value = null
            recordingStartState.value = null
            recordingPathState.value = null
            elapsedSecState.value = 0
            // The photo reports null as its recording start.
            takePhoto(
                context,
                imageCaptureState.value,
                onDone = { path, size ->
                    onCaptured(
                        "PHOTO",
                        path,
                        null,
                        size
                    )
                },
                onCorrupt = onCorrupt
            )
        } else if (recordingStartState.value != null) {
            // Only stop() is called here; the recording states are left set.
            discardVideoState.value = false
            recordingState.value?.stop()
        }
    } else if (recordingStartState.value != null) {
        // A cancelled press discards the video and resets the states just as a short press does.
        discardVideoState.value = true
        recordingState.value?.stop()
        recordingState.value = null
        recordingStartState.value = null
        recordingPathState.value = null
        elapsedSecState.value = 0
    }
}

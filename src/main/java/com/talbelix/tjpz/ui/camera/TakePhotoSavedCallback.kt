/*
 * Receives the outcome of an ImageCapture save to file: after a successful save the file is
 * checked off the main thread, then the result is delivered on the main looper.
 */
package com.talbelix.tjpz.ui.camera

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import com.talbelix.tjpz.ui.common.SoundFx
import java.io.File

class TakePhotoSavedCallback(
    private val file: File,
    private val onCorrupt: () -> Unit,
    private val onDone: (String, Long) -> Unit,
    private val context: Context,
) : ImageCapture.OnImageSavedCallback {

    override fun onImageSaved(output: ImageCapture.OutputFileResults) {
        mediaCheckExecutor.execute {
            // The check runs on mediaCheckExecutor, not on the thread that delivered onImageSaved.
            val corrupt = MediaIntegrity.isCorrupt(file.absolutePath, false)
            // Posting to the main looper lets onCorrupt and onDone touch UI and Compose state.
            Handler(Looper.getMainLooper()).post {
                if (corrupt) {
                    // A corrupt file is deleted, with failures ignored, and onDone is not called.
                    runCatching { file.delete() }
                    onCorrupt()
                } else {
                    SoundFx.playOk()
                    onDone(file.absolutePath, file.length())
                }
            }
        }
    }

    override fun onError(exception: ImageCaptureException) {
        SoundFx.playError()
        // On error only a sound and a toast report it; neither onDone nor onCorrupt is called.
        Toast.makeText(context, "拍照失败: " + exception.message, Toast.LENGTH_SHORT).show()
    }
}

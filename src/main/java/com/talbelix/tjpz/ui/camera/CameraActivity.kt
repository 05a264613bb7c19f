package com.talbelix.tjpz.ui.camera

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.FileOutputOptions
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.VideoCapture
import androidx.camera.video.VideoRecordEvent
import androidx.camera.view.PreviewView
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.google.common.util.concurrent.ListenableFuture
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.talbelix.tjpz.domain.BarcodeCandidate
import com.talbelix.tjpz.domain.isInCenterZone
import com.talbelix.tjpz.domain.pickNearestToCenter
import com.talbelix.tjpz.domain.uprightFrameSize
import com.talbelix.tjpz.ui.common.SoundFx
import com.talbelix.tjpz.ui.theme.TjpzRed
import java.io.File
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay

/**
 * 全屏相机：mode=scan 扫码（取最靠近中心瞄准框的码），mode=capture 点按拍照、长按录像。
 *
 * 结果（RESULT_OK）：扫码 → result_text（返回键为 "__CANCEL__"）；拍摄 → result_type（PHOTO/VIDEO）、
 * result_path、result_size、视频另有 result_duration（毫秒）；文件损坏 → result_corrupt=true。
 */
class CameraActivity : ComponentActivity() {

    private val scanMode get() = intent.getStringExtra("mode") != "capture"

    private val permissionRequest = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { granted ->
        if (granted[Manifest.permission.CAMERA] == true) showCamera() else {
            Toast.makeText(this, "需要相机权限", Toast.LENGTH_SHORT).show()
            cancel()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val needed = listOfNotNull(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO.takeUnless { scanMode })
            .filter { ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED }
        if (needed.isEmpty()) showCamera() else permissionRequest.launch(needed.toTypedArray())
    }

    private fun showCamera() {
        setContent {
            BackHandler { cancel() }
            if (scanMode) ScannerPane(onResult = { code -> finishWith(Intent().putExtra("result_text", code)) })
            else CapturePane(
                onCaptured = { kind, path, recordingStart, sizeBytes ->
                    val data = Intent().putExtra("result_type", kind).putExtra("result_path", path).putExtra("result_size", sizeBytes)
                    if (recordingStart != null) data.putExtra("result_duration", System.currentTimeMillis() - recordingStart)
                    finishWith(data)
                },
                onCorrupt = {
                    SoundFx.playError("媒体损坏需重拍")
                    finishWith(Intent().putExtra("result_corrupt", true))
                },
            )
        }
    }

    /** Back: a scan answers "__CANCEL__", a capture just closes. */
    private fun cancel() {
        if (scanMode) finishWith(Intent().putExtra("result_text", "__CANCEL__"))
        else { setResult(Activity.RESULT_CANCELED); finish() }
    }

    private fun finishWith(data: Intent) {
        setResult(Activity.RESULT_OK, data)
        finish()
    }
}

private const val TAG = "CameraActivity"

/**
 * Reads this activity's result for a screen: a scanned code goes to [onText] (not "__CANCEL__"), a photo or video
 * to [onMedia] (type, path, duration or null, size); a corrupt file only shows a toast; a cancelled result, nothing.
 */
fun handleCameraResult(
    context: Context,
    res: androidx.activity.result.ActivityResult,
    onText: (String) -> Unit,
    onMedia: (String, String, Long?, Long) -> Unit,
) {
    val data = res.data
    if (res.resultCode != Activity.RESULT_OK || data == null) return
    if (data.getBooleanExtra("result_corrupt", false)) {
        Toast.makeText(context, "媒体损坏需重拍", Toast.LENGTH_SHORT).show()
        return
    }
    data.getStringExtra("result_text")?.let { if (it != "__CANCEL__") onText(it); return }
    val path = data.getStringExtra("result_path") ?: return
    val durationMs = if (data.hasExtra("result_duration")) data.getLongExtra("result_duration", 0L) else null
    onMedia(data.getStringExtra("result_type") ?: "PHOTO", path, durationMs, data.getLongExtra("result_size", 0L))
}

/** Media checks run here, off the main thread. */
val mediaCheckExecutor: ExecutorService = Executors.newSingleThreadExecutor()

/** A repeat of the same code within this time is one scan. */
private const val SAME_CODE_WINDOW_MS = 1500L

@androidx.compose.runtime.Composable
private fun ScannerPane(onResult: (String) -> Unit) {
    val context = androidx.compose.ui.platform.LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val processingState = remember { mutableStateOf(false) }
    val lastCodeState = remember { mutableStateOf<String?>(null) }
    val lastScanAtState = remember { mutableStateOf(0L) }
    val overlayState = remember { mutableStateOf(false) }
    val cameraExecutorState = remember { mutableStateOf<ExecutorService?>(null) }
    val overlay by overlayState
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        val previewView = remember { PreviewView(context) }
        AndroidView(factory = { previewView }, modifier = Modifier.fillMaxSize())
        CenterReticle(highlighted = overlay, modifier = Modifier.fillMaxSize())
        Text("将条码对准中心框", color = Color.White, modifier = Modifier.align(Alignment.TopCenter).padding(top = 32.dp))
        val boxScope: BoxScope = this
        DisposableEffect(lifecycleOwner) {
            val scannerRef = arrayOf<BarcodeScanner?>(BarcodeScanning.getClient())
            val future = ProcessCameraProvider.getInstance(context)
            future.addListener(
                ScannerCameraBinder(future, TAG, scannerRef, boxScope, previewView, cameraExecutorState, processingState,
                    lastCodeState, lastScanAtState, overlayState, onResult, Ref.ObjectRef<Camera?>(), lifecycleOwner),
                ContextCompat.getMainExecutor(context),
            )
            ScannerDisposable(this, scannerRef, cameraExecutorState)
        }
    }
}

/** Binds the preview and the ML Kit analyzer once the camera provider is ready. */
fun bindScannerCamera(
    cameraProviderFuture: ListenableFuture<ProcessCameraProvider>,
    cameraTag: String,
    scannerRef: Array<BarcodeScanner?>,
    boxScope: BoxScope,
    previewView: PreviewView,
    cameraExecutorState: MutableState<ExecutorService?>,
    processingState: MutableState<Boolean>,
    lastCodeState: MutableState<String?>,
    lastScanAtState: MutableState<Long>,
    overlayState: MutableState<Boolean>,
    onResult: (String) -> Unit,
    cameraRef: Ref.ObjectRef<Camera?>,
    lifecycleOwner: LifecycleOwner,
) {
    val scanner = scannerRef[0] ?: return
    runCatching {
        val provider = cameraProviderFuture.get()
        val executor = Executors.newSingleThreadExecutor()
        cameraExecutorState.value = executor
        val preview = Preview.Builder().build().also { it.setSurfaceProvider(previewView.surfaceProvider) }
        val analysis = ImageAnalysis.Builder().setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST).build()
        analysis.setAnalyzer(executor, BarcodeFrameAnalyzer(scanner, processingState, lastCodeState, lastScanAtState, overlayState, onResult))
        provider.unbindAll()
        cameraRef.element =
            provider.bindToLifecycle(lifecycleOwner, CameraSelector.DEFAULT_BACK_CAMERA, preview, analysis)
    }.onFailure { Log.e(cameraTag, "scanner camera bind failed", it) }
}

/** One frame: ML Kit reads its codes; the frame is closed when it is done, so CameraX sends the next. */
fun analyzeBarcodeFrame(
    scanner: BarcodeScanner,
    processingState: MutableState<Boolean>,
    lastCodeState: MutableState<String?>,
    lastScanAtState: MutableState<Long>,
    overlayState: MutableState<Boolean>,
    onResult: (String) -> Unit,
    proxy: ImageProxy,
) {
    val media = proxy.image
    if (processingState.value || media == null) { proxy.close(); return }
    processingState.value = true
    val rotation = proxy.imageInfo.rotationDegrees
    val (w, h) = uprightFrameSize(proxy.width, proxy.height, rotation)
    val handler = BarcodeResultHandler(w, h, lastCodeState, lastScanAtState, overlayState, onResult, processingState)
    scanner.process(InputImage.fromMediaImage(media, rotation))
        .addOnSuccessListener { handler(it) }
        .addOnCompleteListener { proxy.close(); processingState.value = false }
}

/**
 * Picks the code nearest the reticle. It is taken when it lies in the centre zone (or is the only code), and not
 * again within [SAME_CODE_WINDOW_MS]; the reticle turns green while a code is in the zone.
 */
fun handleDetectedBarcodes(
    imageWidth: Int,
    imageHeight: Int,
    lastCodeState: MutableState<String?>,
    lastScanAtState: MutableState<Long>,
    overlayState: MutableState<Boolean>,
    onResult: (String) -> Unit,
    processingState: MutableState<Boolean>,
    barcodes: List<*>,
): Any? {
    val candidates = barcodes.filterIsInstance<Barcode>().mapNotNull { b ->
        val box = b.boundingBox ?: return@mapNotNull null
        b.rawValue?.takeIf { it.isNotBlank() }?.let { BarcodeCandidate(box.exactCenterX(), box.exactCenterY(), it) }
    }
    val picked = pickNearestToCenter(candidates, imageWidth, imageHeight)
    val inZone = picked != null && isInCenterZone(picked, imageWidth, imageHeight)
    overlayState.value = inZone
    if (picked == null || !(inZone || candidates.size == 1)) return null
    val now = System.currentTimeMillis()
    if (picked.value == lastCodeState.value && now - lastScanAtState.value < SAME_CODE_WINDOW_MS) return null
    lastCodeState.value = picked.value
    lastScanAtState.value = now
    // No more frames are read once a code is taken; the activity closes with it.
    processingState.value = true
    SoundFx.playOk(picked.value)
    return onResult(picked.value)
}

@androidx.compose.runtime.Composable
private fun CapturePane(onCaptured: (kind: String, path: String, recordingStart: Long?, sizeBytes: Long) -> Unit, onCorrupt: () -> Unit) {
    val context = androidx.compose.ui.platform.LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val imageCaptureState = remember { mutableStateOf<ImageCapture?>(null) }
    val videoCaptureState = remember { mutableStateOf<VideoCapture<Recorder>?>(null) }
    val discardVideoState = remember { mutableStateOf(false) }
    val recordingState = remember { mutableStateOf<Recording?>(null) }
    val recordingPathState = remember { mutableStateOf<String?>(null) }
    val recordingStartState = remember { mutableStateOf<Long?>(null) }
    val elapsedSecState = remember { mutableStateOf(0) }
    val videoStartRef = remember { LongArray(1) }
    val recordingStart by recordingStartState
    val elapsed by elapsedSecState
    // A finished recording: dropped when discarded, else checked, then returned.
    val finishVideo: (String, Int) -> Unit = { path, error ->
        val started = recordingStartState.value
        recordingState.value = null
        recordingStartState.value = null
        if (discardVideoState.value || error != VideoRecordEvent.Finalize.ERROR_NONE && !File(path).isFile) {
            runCatching { File(path).delete() }
        } else {
            mediaCheckExecutor.execute {
                val corrupt = MediaIntegrity.isCorrupt(path, true)
                ContextCompat.getMainExecutor(context).execute {
                    if (corrupt) { runCatching { File(path).delete() }; onCorrupt() }
                    else { SoundFx.playOk(); onCaptured("VIDEO", path, started ?: videoStartRef[0], File(path).length()) }
                }
            }
        }
    }
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        val previewView = remember { PreviewView(context) }
        AndroidView(factory = { previewView }, modifier = Modifier.fillMaxSize())
        val boxScope: BoxScope = this
        DisposableEffect(lifecycleOwner) {
            val future = ProcessCameraProvider.getInstance(context)
            future.addListener(
                CaptureCameraBinder(future, TAG, boxScope, previewView, imageCaptureState, videoCaptureState, Ref.ObjectRef<Camera?>(), lifecycleOwner),
                ContextCompat.getMainExecutor(context),
            )
            onDispose { recordingState.value?.stop() }
        }
        LaunchedEffect(recordingStart) {
            while (recordingStart != null) { delay(1000); elapsedSecState.value++ }
        }
        Text(
            if (recordingStart != null) "录像中 ${elapsed}s · 松开结束" else "点按拍照 · 长按录像",
            color = Color.White, fontSize = 16.sp,
            modifier = Modifier.align(Alignment.TopCenter).padding(top = 32.dp),
        )
        Box(
            Modifier.align(Alignment.BottomCenter).padding(bottom = 48.dp).size(76.dp)
                .background(if (recordingStart != null) TjpzRed else Color.White, CircleShape)
                .pointerInput(Unit) {
                    detectTapGestures(onPress = {
                        captureTapGesture(this, context, videoStartRef, finishVideo, onCorrupt, imageCaptureState, videoCaptureState,
                            discardVideoState, recordingState, recordingPathState, recordingStartState, elapsedSecState, onCaptured)
                    })
                },
        )
    }
}

/** Binds the preview, the photo and the video use cases once the camera provider is ready. */
fun bindCaptureCamera(
    cameraProviderFuture: ListenableFuture<ProcessCameraProvider>,
    cameraTag: String,
    boxScope: BoxScope,
    previewView: PreviewView,
    imageCaptureState: MutableState<ImageCapture?>,
    videoCaptureState: MutableState<VideoCapture<Recorder>?>,
    cameraRef: Ref.ObjectRef<Camera?>,
    lifecycleOwner: LifecycleOwner,
) {
    runCatching {
        val provider = cameraProviderFuture.get()
        val preview = Preview.Builder().build().also { it.setSurfaceProvider(previewView.surfaceProvider) }
        val imageCapture = ImageCapture.Builder().setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY).build()
        val videoCapture = VideoCapture.withOutput(Recorder.Builder().build())
        provider.unbindAll()
        cameraRef.element =
            provider.bindToLifecycle(lifecycleOwner, CameraSelector.DEFAULT_BACK_CAMERA, preview, imageCapture, videoCapture)
        imageCaptureState.value = imageCapture
        videoCaptureState.value = videoCapture
    }.onFailure { Log.e(cameraTag, "capture camera bind failed", it) }
}

/** A new media file under filesDir/media, where the cleanup and the upload look for it. */
private fun newMediaFile(context: Context, prefix: String, ext: String): File =
    File(context.filesDir, "media").apply { mkdirs() }.let { File(it, "${prefix}_${System.currentTimeMillis()}.$ext") }

/** Starts recording to a new file; [onStarted] gets the recording and its path, [finishVideo] the path and error at the end. */
@android.annotation.SuppressLint("MissingPermission")
fun startVideo(
    vc: VideoCapture<Recorder>,
    context: Context,
    onStarted: (Recording, String) -> Unit,
    finishVideo: (String, Int) -> Unit,
) {
    val file = newMediaFile(context, "VID", "mp4")
    val pending = vc.output.prepareRecording(context, FileOutputOptions.Builder(file).build())
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
        pending.withAudioEnabled()
    }
    val mainExecutor: Executor = ContextCompat.getMainExecutor(context)
    val rec = pending.start(mainExecutor) { event ->
        if (event is VideoRecordEvent.Finalize) finishVideo(file.absolutePath, event.error)
    }
    onStarted(rec, file.absolutePath)
}

/** Takes one photo to a new file; the saved callback checks it before [onDone]. */
fun takePhoto(context: Context, imageCapture: ImageCapture?, onDone: (String, Long) -> Unit, onCorrupt: () -> Unit) {
    val ic = imageCapture ?: return
    val file = newMediaFile(context, "IMG", "jpg")
    ic.takePicture(
        ImageCapture.OutputFileOptions.Builder(file).build(),
        ContextCompat.getMainExecutor(context),
        TakePhotoSavedCallback(file, onCorrupt, onDone, context),
    )
}

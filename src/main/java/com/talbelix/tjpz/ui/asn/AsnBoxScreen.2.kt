package com.talbelix.tjpz.ui.asn

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.platform.SoftwareKeyboardController
import com.talbelix.tjpz.domain.TrackingRuleEngine
import com.talbelix.tjpz.ui.camera.CameraActivity

// Helpers for AsnBoxScreen: they read and write the screen's compose state (pending leave,
// scan target, edit row and edit location), and handle camera results, camera launches
// and leaving the screen.

internal fun readUiState(state: State<AsnBoxViewModel.UiState>): AsnBoxViewModel.UiState =
    state.value

internal fun readPendingLeave(pendingLeave: MutableState<(() -> Unit)?>): (() -> Unit)? =
    pendingLeave.value

internal fun writePendingLeave(pendingLeave: MutableState<(() -> Unit)?>, value: (() -> Unit)?) {
    pendingLeave.value = value
}

internal fun readScanTarget(scanTarget: MutableState<BoxScanTarget>): BoxScanTarget =
    scanTarget.value

internal fun writeScanTarget(scanTarget: MutableState<BoxScanTarget>, value: BoxScanTarget) {
    scanTarget.value = value
}

internal fun readEditRow(editRow: MutableState<Pair<Int, AsnBoxViewModel.ItemRow>?>): Pair<Int, AsnBoxViewModel.ItemRow>? =
    editRow.value

internal fun writeEditRow(
    editRow: MutableState<Pair<Int, AsnBoxViewModel.ItemRow>?>,
    value: Pair<Int, AsnBoxViewModel.ItemRow>?
) {
    editRow.value = value
}

internal fun readEditLoc(editLoc: MutableState<String>): String =
    editLoc.value

internal fun writeEditLoc(editLoc: MutableState<String>, value: String) {
    editLoc.value = value
}

internal fun onCameraResult(
    keyboardController: SoftwareKeyboardController?,
    context: Context,
    viewModel: AsnBoxViewModel,
    scanTarget: MutableState<BoxScanTarget>,
    editLoc: MutableState<String>,
    res: ActivityResult
) {
    // The keyboard is hidden first, so it closes even when the result is cancelled, empty or
    // corrupt.
    keyboardController?.hide()
    if (res.resultCode != Activity.RESULT_OK) return
    val data = res.data ?: return
    // A corrupt result only shows a toast. It adds no media and commits no text.
    if (data.getBooleanExtra("result_corrupt", false)) {
        Toast.makeText(context, "媒体损坏需重拍", Toast.LENGTH_SHORT).show()
        return
    }
    // Text means a scan result. The return after dispatch stops it from also being handled as
    // media.
    data.getStringExtra("result_text")?.let { text ->
        if (text == "__CANCEL__") return
        when (readScanTarget(scanTarget)) {
            BoxScanTarget.LOCATION -> viewModel.commitLocation(text)
            BoxScanTarget.TRACKING -> viewModel.commitTracking(text)
            BoxScanTarget.BOX -> viewModel.commitBoxOrTracking(text)
            BoxScanTarget.SKU -> viewModel.appendSku(text)
            BoxScanTarget.DIALOG_LOCATION -> {
                // If the code does not normalize, the dialog field is cleared to an empty string.
                writeEditLoc(editLoc, TrackingRuleEngine.normalizeLocationCode(text) ?: "")
            }
        }
        return
    }
    // An untyped result counts as a photo. A result without a path is dropped.
    val type = data.getStringExtra("result_type") ?: "PHOTO"
    val path = data.getStringExtra("result_path") ?: return
    // A missing duration stays null, so it is not confused with an explicit 0.
    val durationMs = if (data.hasExtra("result_duration")) {
        data.getLongExtra("result_duration", 0L)
    } else {
        null
    }
    val sizeBytes = data.getLongExtra("result_size", 0L)
    viewModel.addMedia(type, path, durationMs, sizeBytes)
}

internal fun launchScan(
    cameraLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    context: Context,
    scanTarget: MutableState<BoxScanTarget>,
    target: BoxScanTarget
) {
    // The target must be stored before launching, because onCameraResult reads it when the result
    // arrives to decide where scanned text goes.
    writeScanTarget(scanTarget, target)
    cameraLauncher.launch(
        Intent(context, CameraActivity::class.java).putExtra("mode", "scan")
    )
}

internal fun launchCapture(
    cameraLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    context: Context
) {
    cameraLauncher.launch(
        Intent(context, CameraActivity::class.java).putExtra("mode", "capture")
    )
}

internal fun leaveScreen(
    viewModel: AsnBoxViewModel,
    pendingLeave: MutableState<(() -> Unit)?>
) {
    // The pending action is captured and its state cleared before leaveAndClear runs. If the state
    // was null, nothing is invoked.
    readPendingLeave(pendingLeave).also {
        writePendingLeave(pendingLeave, null)
        viewModel.leaveAndClear { it?.invoke() }
    }
}

package com.talbelix.tjpz.ui.register

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.talbelix.tjpz.data.local.LocalItemEntity
import com.talbelix.tjpz.ui.camera.CameraActivity

@Composable
fun RegisterScreen(viewModel: RegisterViewModel) {
    val context = LocalContext.current
    val state by viewModel.uiState.collectAsState()

    // qtyInput：弹窗内"增减数量"输入框 mutable state；qtyEditItem 为 null 时即代表弹窗关闭
    var qtyEditItem by remember { mutableStateOf<LocalItemEntity?>(null) }
    var qtyInput by remember { mutableStateOf("") }
    var editRowLocInput by remember { mutableStateOf("") }
    // true=扫行内编辑 Location 输入框; false=键盘输入
    var scanForEditRow by remember { mutableStateOf(false) }

    // 相机结果处理
    val cameraLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            val barcode = result.data?.getStringExtra("barcode_value")
            val path = result.data?.getStringExtra("photo_path")
            // Scan and capture share one launcher, so each extra is applied only when present.
            if (barcode != null) viewModel.applyScanResult(barcode)
            if (path != null) viewModel.setPhotoSavePath(path)
        }
        // This runs on every result, cancelled ones included, so a later result never lands on a
        // stale target.
        viewModel.setScanTarget(null)
    }

    // 打开相机扫码，结果写入指定目标
    val onScanTarget = remember(viewModel, cameraLauncher, context) {
        { target: ScanTarget ->
            viewModel.setScanTarget(target)
            val intent = Intent(context, CameraActivity::class.java).apply {
                putExtra("mode", "scan")
            }
            cameraLauncher.launch(intent)
        }
    }

    // 打开相机拍照；对账流程中不允许拍照
    val onCapture = remember(viewModel, cameraLauncher, context) {
        {
            // The lambda is remembered without `state` as a key, but `state` is read through its
            // State delegate each time it runs, so it sees the current reconcileFlow.
            if (state.reconcileFlow) {
                viewModel.notifyReconcileNoCapture()
            } else {
                val intent = Intent(context, CameraActivity::class.java).apply {
                    putExtra("mode", "capture")
                }
                cameraLauncher.launch(intent)
            }
        }
    }

    // 保存行内编辑：数量为 0 时由 ViewModel 删除该行
    fun saveEditRow(item: LocalItemEntity) {
        // A blank, non-numeric or out-of-Int-range entry gives null. Negative values pass through.
        val q = qtyInput.toIntOrNull()
        if (q == null) {
            Toast.makeText(context, "请输入数量（改 0 = 删除该行）", Toast.LENGTH_SHORT).show()
            return
        }
        viewModel.updateItemRow(item.id, q, editRowLocInput)
        // The dialog closes only after valid input reaches the ViewModel.
        qtyEditItem = null
    }
}

package com.talbelix.tjpz.ui.register

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.talbelix.tjpz.ui.camera.CameraActivity

@Composable
private fun registerScanButton(
    cameraLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    context: Context,
    scanForEditRow: MutableState<Boolean>
) {
    // The flag is set before launching, so it is already true when the camera result arrives
    // later. The "mode" extra asks CameraActivity for scan mode.
    IconButton(
        onClick = {
            scanForEditRow.value = true
            cameraLauncher.launch(
                Intent(context, CameraActivity::class.java).putExtra("mode", "scan")
            )
        },
        content = { Icon(Icons.Filled.Search, contentDescription = null) }
    )
}

package com.talbelix.tjpz.ui.register

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.talbelix.tjpz.data.local.LocalItemEntity
import com.talbelix.tjpz.data.local.LocalMediaEntity
import com.talbelix.tjpz.data.local.LocalPackageEntity
import com.talbelix.tjpz.ui.common.SoundFx
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class RegisterViewModel(application: Application) : AndroidViewModel(application) {
    private var pendingNewTracking: String? = null
    private val _state = MutableStateFlow(RegisterUiState())

    fun dismissEmptyConfirm() {
        viewModelScope.launch {
            pendingNewTracking = null
            _state.update {
                it.copy(
                    emptyConfirmMessage = "",
                    emptyConfirmText = "",
                    repeatChoicePending = false,
                )
            }
        }
    }

    /** Cancel the repeat-asking phase: restore the carry snapshot and reset the workspace. */
    fun cancelRepeatChanges() {
        // The prompt flag is cleared before the coroutine starts, so the repeat prompt closes at
        // once, before the restore and reset run.
        _state.update {
            it.copy(
                repeatChoicePending = false,
            )
        }
        viewModelScope.launch {
            // runCatching keeps a throwing restore from skipping the workspace reset and the
            // toast.
            runCatching { restoreCarrySnapshot() }
            resetWorkspaceForLeave()
            showToast("已取消修改，回到空白操作页", SoundFx.Kind.NONE)
        }
    }

    fun notifyReconcileNoCapture() {
        showToast("核销流程不允许拍摄", SoundFx.Kind.ERROR)
    }

    /** Shows a transient toast message with the given sound kind. */
    private fun showToast(msg: String, kind: SoundFx.Kind = SoundFx.Kind.OK) {
        // Callers that pass no kind get the OK sound.
        _state.update { it.copy(toast = msg, toastKind = kind) }
    }

    fun clearToast() {
        // Kind goes back to NONE together with the message.
        _state.update { it.copy(toast = null, toastKind = SoundFx.Kind.NONE) }
    }

    private data class CarrySnapshot(
        val pkg: LocalPackageEntity,
        val items: List<LocalItemEntity>,
        val media: List<LocalMediaEntity>,
    )
}

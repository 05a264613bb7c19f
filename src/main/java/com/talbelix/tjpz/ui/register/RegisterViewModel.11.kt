package com.talbelix.tjpz.ui.register

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.talbelix.tjpz.data.local.BoxMediaHelper
import com.talbelix.tjpz.ui.common.SoundFx
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class RegisterViewModel(application: Application) : AndroidViewModel(application) {

    internal val _state = MutableStateFlow(RegisterUiState())

    fun updateMediaRemark(mediaId: String, remark: String) {
        _state.update { st ->
            if (st.media.none { it.id == mediaId }) {
                st
            } else {
                st.copy(media = st.media.map { if (it.id == mediaId) it.copy(remark = remark) else it })
            }
        }
        viewModelScope.launch {
            val m = getDb().mediaDao().getById(mediaId) ?: return@launch
            m.remark = remark
            getDb().mediaDao().upsert(m)
        }
    }

    fun removeMedia(mediaId: String) {
        viewModelScope.launch {
            // With no current package, nothing is removed.
            val pkg = _state.value.currentPkg ?: return@launch
            val m = getDb().mediaDao().getById(mediaId) ?: return@launch
            if (pkg.status != "DRAFT") {
                // Saved packages keep the record and only mark it deleted
                BoxMediaHelper.softDeleteMedia(getDb(), pkg.id, mediaId)
            } else {
                // A failed file delete is ignored, so the database row is still removed.
                runCatching { File(m.filePath).delete() }
                getDb().mediaDao().deleteById(mediaId)
            }
            // Reloaded for the package after either branch rather than filtered locally.
            _state.update { it.copy(media = activeMedia(pkg.id)) }
        }
    }

    fun overwriteConfirm() {
        _state.update { it.copy(overwriteConflict = null) }
    }

    fun overwriteCancel() {
        viewModelScope.launch {
            _state.update { it.copy(overwriteConflict = null) }
            // A failing snapshot restore is swallowed, so the workspace is still reset and the
            // toast still shown.
            runCatching { restoreCarrySnapshot() }
            resetWorkspaceForLeave()
            showToast("已取消，回到空白操作页", SoundFx.Kind.NONE)
        }
    }
}

package com.talbelix.tjpz.ui.register

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.talbelix.tjpz.TjpzApp
import com.talbelix.tjpz.domain.TrackingRuleEngine
import com.talbelix.tjpz.ui.common.SoundFx
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class RegisterViewModel(application: Application) : AndroidViewModel(application) {

    val appContext = application as TjpzApp

    private val _state = MutableStateFlow(RegisterUiState())
    private var initJob: Job? = null

    fun discardDraft() {
        val pkg = _state.value.currentPkg
        viewModelScope.launch {
            // Waits for a running init job, if any, so the reset below cannot interleave with it.
            initJob?.join()
            if (pkg == null) {
                // 没有在编包：放弃即等价于清屏
                resetWorkspaceForLeave()
                showToast("已清屏", SoundFx.Kind.NONE)
                return@launch
            }
            if (pkg.status == "DRAFT") {
                // 草稿状态：直接删除草稿并重置工作区
                deleteDraftAndReset(pkg.id)
                showToast("草稿已删除", SoundFx.Kind.OK)
                return@launch
            }

            // A package past draft status is not deleted; the carried-over parameters are restored
            // first, and a failure there is swallowed so the screen still clears.
            try {
                restoreCarrySnapshot()
            } catch (t: Throwable) {
                // 恢复参数失败也不影响清屏
            }
            resetWorkspaceForLeave()
            showToast("已放弃修改，回到上传时状态", SoundFx.Kind.NONE)
        }
    }

    fun undoLastPackage() {
        viewModelScope.launch {
            val pkg = _state.value.currentPkg ?: return@launch
            appContext.syncRepository().revertPackage(pkg.id)
            showToast("已回退为草稿", SoundFx.Kind.NONE)
        }
    }

    fun updateItemQty(itemId: String, qty: Int) {
        viewModelScope.launch {
            val pkg = _state.value.currentPkg ?: return@launch
            // Zero or negative quantity removes the row and its media instead of storing it.
            if (qty <= 0) {
                removeRowAndMedia(pkg.id, itemId)
            } else {
                getDb().itemDao().updateQty(itemId, qty)
            }
            // Reload from the database so state reflects what was written.
            val items = getDb().itemDao().byPackage(pkg.id)
            val media = activeMedia(pkg.id)
            _state.update { it.copy(items = items, media = media) }
        }
    }

    fun updateItemRow(itemId: String, qty: Int, locationCode: String?) {
        viewModelScope.launch {
            val pkg = _state.value.currentPkg ?: return@launch
            if (qty <= 0) {
                removeRowAndMedia(pkg.id, itemId)
            } else {
                getDb().itemDao().updateQty(itemId, qty)
                val loc = TrackingRuleEngine.normalizeLocationCode(locationCode)
                val entity = getDb().itemDao().getById(itemId)
                // Read before updateLocation so the comparison sees the stored location, not the
                // new one.
                val oldLoc = entity?.locationCode
                getDb().itemDao().updateLocation(itemId, loc ?: "")
                // Null and empty count as the same location; the overwrite flag is cleared only on
                // a real change.
                if ((loc ?: "") != (oldLoc ?: "")) {
                    getDb().itemDao().clearLocationOverwriteById(itemId)
                    _state.update { it.copy(locationOverwrite = false) }
                }
            }
            val items = getDb().itemDao().byPackage(pkg.id)
            val media = activeMedia(pkg.id)
            _state.update { it.copy(items = items, media = media) }
        }
    }
}

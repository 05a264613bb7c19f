package com.talbelix.tjpz.ui.register

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.talbelix.tjpz.data.local.BoxMediaHelper
import com.talbelix.tjpz.data.local.LocalMediaEntity
import com.talbelix.tjpz.domain.TimelineRules
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import java.io.File
import java.util.UUID

class RegisterViewModel(application: Application) : AndroidViewModel(application) {

    private val _state = MutableStateFlow(RegisterUiState())

    /**
     * 删除本地容器行及其 Media，然后刷新 items 和 media。
     * DRAFT：直接删除本地文件 + 清理 Room 记录。
     * 其他状态：Media 走 SOFT_DELETED 流程。
     */
    fun removeItemRow(itemId: String) {
        viewModelScope.launch {
            // With no current package, nothing is removed or refreshed.
            val pkg = _state.value.currentPkg ?: return@launch
            removeRowAndMedia(pkg.id, itemId)
            val items = db.itemDao().byPackage(pkg.id)
            val media = activeMedia(pkg.id)
            _state.update { it.copy(items = items, media = media) }
        }
    }

    /**
     * 内部删除逻辑：DRAFT 时物理删除本地 Media 记录 + 文件，否则软删除 Media；
     * 最后删除容器行。
     */
    private suspend fun removeRowAndMedia(pkgId: String, itemId: String) {
        val pkgEntity = db.packageDao().getById(pkgId)
        // A missing package row counts as not DRAFT, so its media is soft-deleted rather than
        // removed.
        val isDraft = pkgEntity?.status == "DRAFT"
        val itemMedia = db.mediaDao().byPackage(pkgId)
            .filter { it.itemId == itemId }
        // Media is handled before the item row is deleted, so every media row tied to itemId is
        // dealt with first.
        for (m in itemMedia) {
            if (isDraft) {
                // A failed or absent file delete is ignored; the Room record is still removed.
                try { File(m.filePath).delete() } catch (_: Throwable) {}
                db.mediaDao().deleteById(m.id)
            } else {
                BoxMediaHelper.softDeleteMedia(db, pkgId, m.id)
            }
        }
        db.itemDao().deleteById(itemId)
        _state.update {
            it.copy(boxMediaDensityAlert = false)
        }
    }

    /** 插入新的 LocalMediaEntity，然后刷新 media 和 items。 */
    fun addMedia(type: String, filePath: String, durationMs: Long?, fileSize: Long, remark: String? = null) {
        viewModelScope.launch {
            val pkg = resolveCurrentPkg()
            val items = db.itemDao().byPackage(pkg.id)
            // The capture target comes from the last item, or from null when the package has no
            // items.
            val itemId = TimelineRules.resolveCaptureTarget(items.lastOrNull())
            // Sequence is one past the package's current max, starting at 1 when there is none
            // (max 4 gives 5).
            val mSeq = (db.itemDao().maxSeq(pkg.id) ?: 0) + 1
            val capturedAt = System.currentTimeMillis()
            val media = LocalMediaEntity(
                id = UUID.randomUUID().toString(), pkgId = pkg.id, itemId = itemId,
                mediaType = type, filePath = filePath, remark = remark,
                capturedAt = capturedAt, durationMs = durationMs, fileSize = fileSize,
                false, null,
                mediaSeq = mSeq,
            )
            db.mediaDao().upsert(media)
            val freshMedia = activeMedia(pkg.id)
            val freshItems = db.itemDao().byPackage(pkg.id)
            _state.update { it.copy(media = freshMedia, items = freshItems) }
        }
    }

}

package com.talbelix.tjpz.ui.register

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.talbelix.tjpz.TjpzApp
import com.talbelix.tjpz.data.local.LocalPackageEntity
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow

class RegisterViewModel(application: Application) : AndroidViewModel(application) {
    private val appContext = getApplication<TjpzApp>()
    private val _state = MutableStateFlow(RegisterUiState())
    private var initJob: Job? = null
    private var carrySnapshot: CarrySnapshot? = null

    /** 取最新草稿；没有则新建一条并载入。 */
    private suspend fun ensureDraft(): LocalPackageEntity {
        val dao = db.packageDao()
        var pkg = dao.latestDraft()
        if (pkg == null) {
            val (cid, cname) = customerPairOf(_state.value.echoCustomerCode)
            pkg = appContext.syncRepository()
                .newDraftPackage(null, cid, _state.value.echoLocationCode.ifBlank { null }, cname)
            loadPackage(pkg)
            return pkg
        } else if (_state.value.currentPkg?.id != pkg.id) {
            loadPackage(pkg)
        }
        // Re-read after a possible reload so the caller gets the stored row, falling back to the
        // draft in hand if the row is gone.
        return db.packageDao().getById(pkg.id) ?: pkg
    }

    suspend fun resolveCurrentPkg(): LocalPackageEntity {
        // Wait for init to finish loading first; otherwise currentPkg may still be unset and the
        // draft path runs needlessly.
        initJob?.join()   // 等待 init 加载完成
        val pkg = _state.value.currentPkg ?: return ensureDraft()
        // 当前包仍在库中则沿用，否则改用草稿
        if (db.packageDao().getById(pkg.id) != null) return pkg
        return ensureDraft()
    }

    /** 当前有效附件（排除待删除的）。 */
    suspend fun activeMedia(pkgId: String) =
        db.mediaDao().byPackage(pkgId).filter { !it.pendingDelete }

    /** 记录本包及其条码、附件的副本快照。 */
    private suspend fun captureCarrySnapshot(pkg: LocalPackageEntity) {
        // Prefer the stored row over the passed object; the copies keep the snapshot fixed when
        // these entities change later.
        val fresh = db.packageDao().getById(pkg.id) ?: pkg
        carrySnapshot = CarrySnapshot(
            fresh.copy(),
            db.itemDao().byPackage(pkg.id).map { it.copy() },
            db.mediaDao().byPackage(pkg.id).map { it.copy() },
        )
    }
}

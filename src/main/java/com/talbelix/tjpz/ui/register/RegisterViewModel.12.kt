package com.talbelix.tjpz.ui.register

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.talbelix.tjpz.TjpzApp
import com.talbelix.tjpz.data.local.BoxMediaHelper
import com.talbelix.tjpz.data.remote.ApiFactory
import com.talbelix.tjpz.data.remote.ServerApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class RegisterViewModel(application: Application) : AndroidViewModel(application) {
    private val appContext = getApplication<TjpzApp>()

    private var carrySnapshot: CarrySnapshot? = null

    private val _state = MutableStateFlow(RegisterUiState())

    /** 点按"进行确认并开启新包裹"时暂存待开新包裹的单号 */
    private var pendingNewTracking: String? = null

    fun confirmEmptyAndOpenNew() {
        viewModelScope.launch {
            val oldPkg = _state.value.currentPkg

            val tn = pendingNewTracking.orEmpty()
            // Cleared before any suspension, so a repeated tap cannot reuse the same tracking
            // number.
            pendingNewTracking = null

            // 从标签串解析客户信息
            val (customerCode, customerName) = customerPairOf(_state.value.echoCustomerCode)
            // 空包承接的是刚从旧包裹带出的当前库位
            val carryLocation = _state.value.echoLocationCode.ifBlank { null }

            // 关闭确认弹窗
            _state.update { it.copy(showEmptyConfirm = false) }

            // With no tracking number, customer or location to carry, no new package is created;
            // only a DRAFT old package is deleted.
            if (tn.isBlank() && customerCode == null && carryLocation == null) {
                if (oldPkg != null && oldPkg.status == "DRAFT") {
                    BoxMediaHelper.deletePackageWithFiles(db, oldPkg.id)
                }
                resetWorkspaceForLeave()
                return@launch
            }

            // 创建新空包（承接旧包裹库位）
            val newPkg = appContext.syncRepository().newDraftPackage(
                tn.takeIf { it.isNotBlank() }, customerCode, carryLocation, customerName
            )
            // The new package is loaded before the old one is deleted, so the workspace never
            // points at a removed package.
            loadPackage(newPkg)

            // 删除旧空包（status=DRAFT 判断为空包）
            if (oldPkg != null && oldPkg.id != newPkg.id && oldPkg.status == "DRAFT") {
                BoxMediaHelper.deletePackageWithFiles(db, oldPkg.id)
            }
            carrySnapshot = null
        }
    }

    /** 异步查询单号的处理状态；已处理且仍停留在同一包裹的重复模式下，则记下该单号，未处理不打扰 */
    private fun checkTrackingStatus(trackingNo: String) {
        viewModelScope.launch {
            // Taken before the request so a late reply for a package the user has left is ignored.
            val targetPkgId = _state.value.currentPkg?.id
            val base = appContext.prefs().getServerBase("https://server.example")
            val api = ApiFactory.serverRetrofit(base, ApiFactory.authInterceptor())
                .create(ServerApi::class.java)
            // A network failure or a non-zero code ends silently.
            val data = runCatching { api.statusByTracking(trackingNo) }.getOrNull()
                ?.takeIf { it.code == 0 }?.data ?: return@launch
            if (data.processed) {
                val cur = _state.value
                if (cur.repeatMode && cur.currentPkg?.id == targetPkgId) {
                    _state.update { it.copy(duplicateTrackingNo = trackingNo) }
                }
            }
        }
    }

    private suspend fun buildSnapshot(pkgId: String): String {
        val pkg = db.packageDao().getById(pkgId)
        val items = db.itemDao().byPackage(pkgId)
        val media = db.mediaDao().byPackage(pkgId)
        // 包含所有记录类型
        val itemPart = items.map { "i:${it.id}:${it.sku}:${it.qty}:${it.locationCode ?: ""}:${it.remark ?: ""}" }
        val mediaPart = media.map { "m:${it.id}:${it.type}:${it.itemId ?: ""}:${it.remark ?: ""}:${if (it.pendingDelete) 1 else 0}" }
        val pkgPart = pkg?.let { "p:${it.trackingNo ?: ""}:${it.customerCode ?: ""}:${it.locationCode ?: ""}:${it.remark ?: ""}" } ?: "p:"
        // Sorting makes the snapshot independent of query order, so equal contents compare equal.
        return (itemPart + mediaPart + pkgPart).sorted().joinToString("|")
    }

    private suspend fun hasChanges(s: RegisterUiState): Boolean {
        // With no current package there is nothing to compare, so no changes.
        val pkg = s.currentPkg ?: return false
        return buildSnapshot(pkg.id) != s.snapshot
    }

}

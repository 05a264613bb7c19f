/*
 * Loads the submitted (non-draft) packages of one document type from Room into rows that carry
 * item, photo and video counts. Nullable state flows drive the delete and copy dialogs. A delete
 * of a submitted record first checks connectivity and asks the server for a soft delete, then
 * removes local data according to the answer; ASN deletes also send a revert scan to the relay. A
 * copy plans a run of FBA box numbers after the source box, stores each one as a queued package
 * holding the source's items, and then advances the stored box base for that FBA order.
 */
package com.talbelix.tjpz.ui.records

import android.app.Application
import android.widget.Toast
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.talbelix.tjpz.BuildConfig
import com.talbelix.tjpz.TjpzApp
import com.talbelix.tjpz.data.local.AppDatabase
import com.talbelix.tjpz.data.local.BoxMediaHelper
import com.talbelix.tjpz.data.local.LocalItemEntity
import com.talbelix.tjpz.data.local.LocalPackageEntity
import com.talbelix.tjpz.data.remote.ApiFactory
import com.talbelix.tjpz.data.remote.AsnClient
import com.talbelix.tjpz.data.remote.AsnScanRequest
import com.talbelix.tjpz.data.remote.ServerApi
import com.talbelix.tjpz.domain.FbaBoxNo
import com.talbelix.tjpz.ui.common.SoundFx
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** 入库单记录 / FBA 记录：从 Room 读取已提交（非 DRAFT）的记录，并可删除、复制记录 */
class BizRecordsViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * Casts the application to TjpzApp, so running under any other Application class throws
     * ClassCastException.
     */
    private val appContext = getApplication<Application>() as TjpzApp
    /**
     * A getter rather than a stored value, so database() is called on every access.
     */
    private val db: AppDatabase get() = appContext.database()

    private val _rows = MutableStateFlow<List<BizRecordRow>>(emptyList())
    val rows: StateFlow<List<BizRecordRow>> = _rows
    private val _title = MutableStateFlow("")
    val title: StateFlow<String> = _title

    private val _pendingDelete = MutableStateFlow<String?>(null)
    val pendingDelete: StateFlow<String?> = _pendingDelete
    /**
     * Set only by load; the delete and copy flows refresh with it, so load must have run before
     * them.
     */
    private var currentDocType: String = ""

    /** FBA 记录「复制」弹窗的源记录。null=关闭弹窗 */
    private val _copyTarget = MutableStateFlow<BizRecordRow?>(null)
    val copyTarget: StateFlow<BizRecordRow?> = _copyTarget
    private val _copyError = MutableStateFlow<String?>(null)
    val copyError: StateFlow<String?> = _copyError

    fun load(docType: String) {
        currentDocType = docType
        _title.value = when (docType) {
            "asn" -> "入库单记录"
            "fba" -> "FBA 记录"
            else -> "记录"
        }
        // refresh launches its own coroutine, so this outer launch only wraps that call.
        viewModelScope.launch { refresh(docType) }
    }

    fun refresh(docType: String) {
        viewModelScope.launch {
            // Each package costs two more queries, one for media and one for items. A package with
            // 3 items, 2 PHOTO media and 1 VIDEO becomes a row of 3/2/1; media of any other type
            // is counted in neither column.
            val pkgs = db.packageDao().allByDocType(docType)
                .filter { it.status != "DRAFT" }
            val out = pkgs.map { p ->
                val media = db.mediaDao().byPackage(p.id)
                BizRecordRow(
                    pkg = p,
                    itemCount = db.itemDao().byPackage(p.id).size,
                    photoCount = media.count { it.type == "PHOTO" },
                    videoCount = media.count { it.type == "VIDEO" }
                )
            }
            // Replaces the whole list, so when refreshes overlap, the last one to finish wins.
            _rows.value = out
        }
    }

    /**
     * The value is set inside a coroutine, so it is not visible until the returned Job runs.
     */
    fun requestDelete(pkgId: String): Job = viewModelScope.launch { _pendingDelete.value = pkgId }

    fun dismissDelete() {
        _pendingDelete.value = null
    }

    private fun toast(msg: String) {
        Toast.makeText(getApplication<Application>(), msg, Toast.LENGTH_LONG).show()
    }

    /** 删除记录：草稿直接本地删；已提交记录先调服务端软删除，再按结果删本地 */
    fun confirmDelete(pkgId: String) {
        viewModelScope.launch {
            // Cleared first so the pending state closes even when one of the early returns below
            // is taken.
            _pendingDelete.value = null
            val local = db.packageDao().getById(pkgId)
            // An unknown id is ignored without any sound or toast.
            if (local == null) return@launch
            // DRAFT 本地草稿：直接本地删，不连网
            if (local.status == "DRAFT") {
                SoundFx.playOk(); toast("本地草稿已删除")
                BoxMediaHelper.deletePackageWithFiles(db, pkgId)
                refresh(currentDocType)
                return@launch
            }
            // 已提交记录删除：必须有网络（relay 或 server 任意可达）
            val status = runCatching { appContext.syncRepository().checkConnections() }.getOrNull()
            // A failed check yields null and falls through to the server call; the delete is
            // blocked only when both relay and server report unreachable.
            if (status != null && !status.relayOk && !status.serverOk) {
                SoundFx.playError(); toast("离线状态不能删除，请联网后重试")
                return@launch
            }
            // 调软删除
            val base = appContext.prefs().getServerBase(BuildConfig.DEFAULT_SERVER_BASE)
            val api: ServerApi = ApiFactory.serverRetrofit(base, ApiFactory.authInterceptor()).create(ServerApi::class.java)
            var err: String? = null
            // On an exception, resp becomes null and the message is cut to 80 characters for the
            // failure toast.
            val resp = try { api.deleteFromPda(pkgId) }
                       catch (e: Exception) { err = (e.message ?: e.javaClass.simpleName).take(80); null }
            val data = resp?.data
            when {
                // Branch order matters: deleted=true is tested first, not_uploaded needs code 0,
                // and processed is accepted whatever the code is.
                resp?.code == 0 && data?.deleted == true -> {
                    SoundFx.playOk(); toast("已删除")
                    BoxMediaHelper.deletePackageWithFiles(db, pkgId)
                    refresh(currentDocType)
                }
                resp?.code == 0 && data?.reason == "not_uploaded" -> {
                    // 包裹从未上传：本地直接删
                    SoundFx.playOk(); toast("本地记录已删除")
                    BoxMediaHelper.deletePackageWithFiles(db, pkgId)
                    refresh(currentDocType)
                }
                // Removes local data too, but plays the error sound and shows the server's message
                // if one is given.
                data?.reason == "processed" -> {
                    SoundFx.playError()
                    toast(data.message ?: "该箱已处理，已标记删除并通知客服")
                    BoxMediaHelper.deletePackageWithFiles(db, pkgId)
                    refresh(currentDocType)
                }
                else -> {
                    SoundFx.playError()
                    // Reason priority is the exception text, then the response message, then a
                    // fixed fallback.
                    val reason = err ?: (resp?.message) ?: "未知原因"
                    toast("删除失败：${reason}（已刷新列表）")
                    refresh(currentDocType)
                    // Returning here skips the relay revert below.
                    return@launch
                }
            }
            // ASN 删除同时通知 relay
            val boxNo = local.boxNo
            // Uses boxNo read before the local delete, because the row is already gone by this
            // point.
            if (currentDocType == "asn" && !boxNo.isNullOrBlank()) {
                // Failures here are swallowed. The revert is sent only once the local record is
                // deleted, so a failed or refused server delete leaves the relay's box as it is.
                runCatching {
                    val base = appContext.prefs().getRelayBase(BuildConfig.DEFAULT_RELAY_BASE)
                    // Each revert gets a fresh client UUID and the device model, or "phone" when
                    // that is null.
                    AsnClient(base).scan(AsnScanRequest(
                        clientUuid = java.util.UUID.randomUUID().toString(),
                        deviceName = android.os.Build.MODEL ?: "phone",
                        type = "revert", boxNo = boxNo
                    ))
                }
            }
        }
    }

    // ── FBA 箱编号复制 ────────────────────────────────────────────────

    /** 打开复制弹窗 */
    fun requestCopy(row: BizRecordRow) {
        // Clears any stale error from a previous attempt before the dialog opens.
        _copyError.value = null
        _copyTarget.value = row
    }

    fun dismissCopy() {
        _copyTarget.value = null
        _copyError.value = null
    }

    /**
     * 复制到结束箱号：源箱之后连续箱号直到结束箱号；
     * 每个新箱复制源箱明细（保留货位），尺码/重量沿用源箱，
     * 并置为待同步。末箱备注「结束箱号」。
     */
    fun confirmCopy(pkgId: String, endBoxNo: String) {
        viewModelScope.launch {
            val src = db.packageDao().getById(pkgId)
            if (src == null || src.docType != "fba") {
                _copyError.value = "仅 FBA 记录支持复制"; return@launch
            }
            val docNo = src.docNo ?: ""
            val srcBox = src.boxNo ?: ""
            if (docNo.isBlank() || srcBox.isBlank()) {
                _copyError.value = "该记录缺少 FBA 单号或装箱号，无法复制"; return@launch
            }
            // Only lines with qty > 0 are copied; zero and negative lines are dropped before the
            // emptiness check.
            val items = db.itemDao().byPackage(pkgId).filter { it.qty > 0 }
            if (items.isEmpty()) {
                _copyError.value = "该箱箱内明细为空，无法复制"; return@launch
            }
            // A failure reading the stored base becomes null, and null is passed on to plan.
            val base = runCatching { appContext.prefs().getFbaBoxBase(docNo) }.getOrNull()
            when (val p = FbaBoxNo.plan(srcBox, endBoxNo, base)) {
                is FbaBoxNo.PlanResult.Err -> _copyError.value = p.message
                is FbaBoxNo.PlanResult.Ok -> {
                    // A failure leaves the dialog open with an error, and the base is not
                    // advanced.
                    runCatching { persistCopies(src, items, p) }.onFailure {
                        _copyError.value = "复制失败：本地落库异常，请重试"
                        return@launch
                    }
                    // New boxes start one serial after the source; fromSerial 3 and toSerial 6
                    // produce serials 4, 5 and 6.
                    val first = FbaBoxNo.format(p.prefix, p.fromSerial + 1, p.width)
                    val last = FbaBoxNo.format(p.prefix, p.toSerial, p.width)
                    // 复制成功：把本单 FBA 基准推进到本次结束箱号
                    runCatching { appContext.prefs().setFbaBoxBase(docNo, last) }
                    SoundFx.playOk()
                    _copyTarget.value = null
                    _copyError.value = null
                    toast("已复制 ${p.count} 箱（$first ~ $last），末箱标记结束箱号")
                    refresh(currentDocType)
                }
            }
        }
    }

    /** 按计划箱号逐箱建本地包裹，并复制源箱明细 */
    private suspend fun persistCopies(
        src: LocalPackageEntity,
        items: List<LocalItemEntity>,
        p: FbaBoxNo.PlanResult.Ok
    ) = withContext(Dispatchers.IO) {
        // A single base time keeps the timestamps of all boxes in one copy close and ordered.
        val now = System.currentTimeMillis()
        var n = 0
        for (serial in (p.fromSerial + 1)..p.toSerial) {
            val box = FbaBoxNo.format(p.prefix, serial, p.width)
            n++
            val pid = BoxMediaHelper.ensureDraftPackage(
                db, null, "fba", src.docNo, box, src.customerCode, null, null)
            // If the package cannot be read back, its size, weight and status are left unset, but
            // its items are still written below.
            db.packageDao().getById(pid)?.let {
                it.sizeIn = src.sizeIn
                it.weightLbs = src.weightLbs
                // Only the box with the final serial gets the end remark; any remark on the others
                // is cleared.
                it.remark = if (serial == p.toSerial) "结束箱号" else null
                // 复制=箱子已装好：直接置为待同步
                it.status = "QUEUED"
                // Adding n gives each box a distinct timestamp that rises in box order, e.g.
                // now+1, now+2 and now+3 for three boxes.
                it.updatedAt = now + n
                db.packageDao().upsert(it)
            }
            // Each copied line gets a new UUID, a 1-based position within the filtered list, and
            // the source's location code.
            items.forEachIndexed { i, srcItem ->
                db.itemDao().upsert(LocalItemEntity(
                    UUID.randomUUID().toString(),
                    pid,
                    srcItem.sku,
                    srcItem.qty,
                    i + 1,
                    null,
                    srcItem.locationCode
                ))
            }
        }
    }
}

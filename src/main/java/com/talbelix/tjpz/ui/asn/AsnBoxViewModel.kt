/*
 * Runs a one-box put-away scanning screen. A scanned box label goes to a relay server, which
 * returns the box's item list; the user corrects quantities and locations and then commits. All
 * screen data is one immutable UiState in a StateFlow, and every input method replaces it with a
 * modified copy. Server calls go through runAction, which uses the busy flag to refuse overlapping
 * calls and keeps the uuid and block so retry() can resend them after a retryable failure. A local
 * package per box holds photos as a draft; commit marks it QUEUED for SyncWorker, while discard
 * and leaveAndClear delete draft packages.
 */
package com.talbelix.tjpz.ui.asn

import android.app.Application
import android.os.Build
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.talbelix.tjpz.TjpzApp
import com.talbelix.tjpz.data.local.AppDatabase
import com.talbelix.tjpz.data.local.BoxMediaHelper
import com.talbelix.tjpz.data.local.LocalItemEntity
import com.talbelix.tjpz.data.local.LocalMediaEntity
import com.talbelix.tjpz.data.remote.AsnActualItem
import com.talbelix.tjpz.data.remote.AsnClient
import com.talbelix.tjpz.data.remote.AsnCode
import com.talbelix.tjpz.data.remote.AsnOutcome
import com.talbelix.tjpz.data.remote.AsnScanRequest
import com.talbelix.tjpz.data.remote.asnParamMessage
import com.talbelix.tjpz.domain.AsnScanUuid
import com.talbelix.tjpz.domain.TrackingRuleEngine
import com.talbelix.tjpz.sync.SyncWorker
import com.talbelix.tjpz.ui.common.SoundFx
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * 上架码单箱 · 扫描台（经中转服务端）。
 *
 * 流程：扫「箱唛」→ 服务端带出箱内清单 → 校核/调整数量与库位 → 确定上架。
 * 本地库 = 草稿层：照片按当前箱绑定，上架后转入同步队列，删除/离开时清掉。
 */
class AsnBoxViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * One row of the box list: expectedQty is the server's quantity (0 for rows added by
     * scanning), qty is the edited value, and locationCode may be blank until a location is
     * committed.
     */
    data class ItemRow(
        val sku: String,
        val expectedQty: Int,
        val qty: Int,
        val locationCode: String,
        val isAdded: Boolean = false, // 扫码追加项
    ) {
        /**
         * Example: expected 5, qty 3 gives true; an appended row is always true through isAdded,
         * even though its expected 0 differs from qty 1 anyway.
         */
        val differs: Boolean get() = isAdded || qty != expectedQty
    }

    /**
     * Fields ending in Input hold text-box contents, while trackingNo and defaultLocation hold
     * committed values; boxState is "none" whenever no box is open.
     */
    data class UiState(
        val busy: Boolean = false,
        val locationInput: String = "",
        val defaultLocation: String = "",   // 当前点扫的默认库位
        val trackingInput: String = "",
        val trackingNo: String = "",
        val trackingLocked: Boolean = false,
        val autoCompleteOnBoxScan: Boolean = false,
        val boxInput: String = "",
        val skuInput: String = "",
        val boxNo: String = "",
        val docNo: String = "",
        val customerCode: String = "",
        val wmsStatus: String = "",
        val boxState: String = "none",
        val heldBy: String? = null,
        val doneCount: Int = 0,
        val items: List<ItemRow> = emptyList(),
        val media: List<LocalMediaEntity> = emptyList(),
        val notice: String? = null,
        val toast: String? = null,
        val transientNotice: String? = null, // 自消失弹窗（~2s 后清空）；与 notice 内联条并存
    ) {
        /**
         * Guards appendSku, doCommit, addMedia, discard and the auto-complete branch, so a blank
         * boxNo means no box is open.
         */
        val hasBox: Boolean get() = boxNo.isNotBlank()
        /** 数量 0 = 移除，不进提交。 */
        val effectiveItems: List<ItemRow> get() = items.filter { it.qty > 0 }
        /**
         * Counts only rows that will be submitted. Example: rows (expected 2, qty 2), (expected 3,
         * qty 0) and (added, qty 1) leave two effective rows, of which one differs.
         */
        val diffCount: Int get() = effectiveItems.count { it.differs }
    }

    /**
     * Every mutation reads _state.value, copies it and writes it back; there is no other store of
     * screen data.
     */
    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state

    /**
     * Looked up through AppDatabase.get on each access rather than held in a field.
     */
    private val db get() = AppDatabase.get(getApplication())
    /**
     * Builds a fresh AsnClient for each call from the relay base stored in preferences, so a
     * changed setting applies from the next request; the literal argument is used when nothing is
     * stored.
     */
    private suspend fun client(): AsnClient {
        val prefs = getApplication<TjpzApp>().prefs()
        val base = prefs.getRelayBase("http://203.0.113.10:8080")
        return AsnClient(base)
    }
    /**
     * Sent with every scan request; falls back to "phone" when the model string is null.
     */
    val deviceName: String = Build.MODEL ?: "phone"

    // 当前箱的本地草稿包 id
    private var localPkgId: String? = null
    // 失败可重试时保留的 uuid 与动作（重试用同一 uuid 重发），成功/不可重试时清空
    private var pendingUuid: String? = null
    /**
     * Wraps the block of the latest runAction; retry() calls it again with pendingUuid so the
     * server sees the same request id.
     */
    private var pendingAction: (suspend (String) -> Unit)? = null
    /**
     * Written by fail(); after the block returns, runAction and retry read it to decide whether to
     * keep the retry context.
     */
    private var pendingRetained = false // 本次失败是否属「可重试」（决定是否保留上下文）

    /**
     * True only between a retryable failure and the next successful or non-retryable action.
     */
    val canRetry: Boolean get() = pendingUuid != null && pendingAction != null

    fun setLocationInput(v: String) {
        _state.value = _state.value.copy(locationInput = v)
    }
    fun setBoxInput(v: String) {
        _state.value = _state.value.copy(boxInput = v)
    }
    fun setSkuInput(v: String) {
        _state.value = _state.value.copy(skuInput = v)
    }
    fun setTrackingInput(v: String) {
        // While locked, typing is ignored, so the locked number cannot be edited in place.
        if (_state.value.trackingLocked) return
        _state.value = _state.value.copy(trackingInput = v)
    }

    /** 快递单号锁定/解锁：锁定后完成不清空、自动引用到下一箱；空单号锁定则开启扫箱唛自动完成。 */
    fun toggleTrackingLock() {
        val s = _state.value
        if (!s.trackingLocked) {
            // Uses the typed text if present, otherwise the already committed number; a null from
            // normalize is treated as empty.
            val code = TrackingRuleEngine.normalize(
                s.trackingInput.ifBlank { s.trackingNo },
            ) ?: ""
            // Locking with no number switches on auto-complete: the next valid box label first
            // commits the open box.
            if (code.isEmpty()) {
                // 空单号锁定：扫新箱唛时自动完成上一箱
                _state.value = s.copy(
                    trackingNo = "", trackingLocked = true,
                    autoCompleteOnBoxScan = true, notice = null,
                    toast = "箱唛变更自动触发完成状态",
                )
            } else {
                _state.value = s.copy(
                    trackingInput = "", trackingNo = code, trackingLocked = true,
                    autoCompleteOnBoxScan = false, // 有单号时不开启扫箱自动完成
                    toast = "快递单号已锁定：完成不清空、自动引用到下一箱",
                )
            }
        } else {
            // Unlocking keeps trackingNo, so the number stays attached until it is replaced or
            // cleared.
            _state.value = s.copy(
                trackingLocked = false, autoCompleteOnBoxScan = false, toast = "快递单号已解锁",
            )
        }
    }

    fun commitTracking(code: String) {
        // Empty or unnormalizable input is dropped silently, with no notice.
        val v = TrackingRuleEngine.normalize(code) ?: ""
        if (v.isEmpty()) return
        // 长度防呆：13~40 位之外不予录入
        if (v.length !in 13..40) {
            // Example: 12 characters is rejected with a sound and a two-second popup; 13 and 40
            // are accepted; 41 is rejected.
            val msg = "单号长度异常（${v.length} 位），不予录入（应为 13~40 位）"
            SoundFx.playError(msg)
            showTransientNotice(msg)
            return
        }
        val s = _state.value
        // 锁定后值固定：不允许换单号（误扫不覆盖），解锁才能改
        if (s.trackingLocked && v != s.trackingNo) {
            // Rescanning the same number while locked passes this check and only clears the input,
            // with no toast.
            _state.value = s.copy(notice = "快递单号已锁定，如需更改请先解锁")
            return
        }
        // 录入即生效
        _state.value = s.copy(
            trackingInput = "", trackingNo = v,
            toast = if (!s.trackingLocked) "归属快递单号：$v" else null,
        )
    }

    fun commitLocation(code: String) {
        // Example: " a-01 " becomes "A-01".
        val v = code.trim().uppercase()
        if (v.isEmpty()) return
        val s = _state.value
        // Rows that already have a location keep it; only blank ones take the new default.
        _state.value = s.copy(
            locationInput = "",
            defaultLocation = v,
            // 不带库位的清单行 → 自动归入本库位
            items = s.items.map { r -> if (r.locationCode.isBlank()) r.copy(locationCode = v) else r },
        )
    }

    /**
     * 统一入口：按格式分流。
     *   完整箱唛格式 → scanBox（自动完成开启且已有箱时，先完成上一箱）
     *   RV 开头但格式不符 → 提示是入库单号，不调接口
     *   其它 → 快递单号；已锁定则拒收提示，不改单号
     */
    fun commitBoxOrTracking(code: String) {
        // Trimmed and uppercased here, so the case-insensitive regexes see the same form that
        // scanBox will.
        val v = code.trim().uppercase()
        if (v.isEmpty()) return
        if (ASN_BOX_REGEX.matches(v)) {
            // 自动完成开启时，上一箱需先具备库位与箱内产品才能上架，否则给提示
            val s = _state.value
            // Auto-complete applies only when a box is already open; otherwise a label opens a box
            // directly.
            if (s.autoCompleteOnBoxScan && s.hasBox) {
                // Checks the same location and item conditions doCommit will, so the notice can
                // name the old box instead of failing inside the commit.
                if (s.defaultLocation.isBlank() || s.effectiveItems.isEmpty()) {
                    _state.value = s.copy(
                        notice = "上一箱（${s.boxNo}）还不能上架：请先补全库位与箱内产品，" +
                            "或点「删除」放弃",
                    )
                } else {
                    autoCompleteThenScanBox(v)
                }
            } else {
                scanBox(v)
            }
            return
        }
        // RV 开头但不是完整箱唛：不当作快递单号处理
        if (BOX_NO_PREFIX_REGEX.containsMatchIn(v)) {
            _state.value = _state.value.copy(
                notice = "箱唛格式无效：「$v」是入库单号，不是箱唛。箱唛须为 RV{客户段}-{YYMMDD}-{序号}-{箱号}（末段为箱序号，如 …-1）",
            )
            return
        }
        val s = _state.value
        // With a lock in place, non-label input is refused here rather than reaching
        // commitTracking.
        if (s.trackingLocked) {
            _state.value = s.copy(notice = "快递单号已锁定，本框只接受箱唛；如需改单号请先解锁")
            return
        }
        commitTracking(v)
    }

    /** 先上架上一箱，成功后再开下一箱；失败则不继续。 */
    private fun autoCompleteThenScanBox(nextBoxNo: String) {
        // scanBox runs only from doCommit's success path; any failed step in the commit returns
        // before it, so the old box stays open.
        doCommit { scanBox(nextBoxNo) }
    }

    /** 扫箱唛：服务端带出箱内清单，并为该箱建本地草稿包（照片按箱绑定）。 */
    fun scanBox(code: String) {
        val v = code.trim().uppercase()
        if (v.isEmpty()) return
        // Checked again here because scanBox is also public and may be called without going
        // through commitBoxOrTracking.
        if (!ASN_BOX_REGEX.matches(v)) {
            _state.value = _state.value.copy(
                notice = "箱唛格式无效：应为 RV{客户段}-{YYMMDD}-{序号}-{箱号}，如 RVA001-260912-0002-1",
            )
            return
        }
        runAction("box") { uuid ->
            val r = client().scan(AsnScanRequest(uuid, deviceName, null, type = "box", boxNo = v))
            // A failure returns before the state is touched, so the previous box data stays on
            // screen.
            val d = when (r) {
                is AsnOutcome.Ok -> r.data
                is AsnOutcome.Fail -> { fail(r, "扫箱唛"); return@runAction }
            }
            // Captured before the copy below so rows without a server location fall back to the
            // location already scanned.
            val keepDefLoc = _state.value.defaultLocation
            // busy is cleared here so the screen unlocks before the local draft work below runs.
            _state.value = _state.value.copy(
                busy = false,
                boxInput = "",
                boxNo = d.boxNo ?: v,
                docNo = d.docNo ?: "",
                customerCode = d.customerCode ?: "",
                wmsStatus = d.wmsStatus ?: "",
                boxState = d.boxState ?: "draft",
                heldBy = d.heldBy,
                // 行无库位时用当前默认库位
                items = (d.items ?: emptyList()).map { a ->
                    ItemRow(a.sku, a.qty, a.qty, a.locationCode ?: keepDefLoc)
                },
                notice = null,
                toast = if (d.alreadyScanned) "该箱已扫过（重试命中）" else "箱唛已带出 ${d.items?.size ?: 0} 个 SKU",
            )
            // 照片按箱绑定：箱号确定后即建草稿包
            runCatching {
                // The same box number as the state above, so the package and the screen refer to
                // one box.
                val boxNo = d.boxNo ?: v
                // Reuses the unsynced package for this box if one exists, which keeps photos taken
                // on an earlier scan of the same box.
                val pid = BoxMediaHelper.ensureDraftPackage(
                    db, resolvePkgForBox("asn", boxNo), "asn", d.docNo,
                    boxNo, d.customerCode,
                    _state.value.trackingNo,
                    keepDefLoc,
                )
                // Remembered so removeMedia, dropLocalDraft and the next resolvePkgForBox can find
                // this package.
                localPkgId = pid
                // Listed before the state is read, so what changed while the list loaded is kept.
                val media = BoxMediaHelper.listMedia(db, pid)
                _state.value = _state.value.copy(media = media)
            }
        }
    }

    /** 找该箱已有的未同步草稿包：优先当前缓存的包，否则按箱号查。 */
    private suspend fun resolvePkgForBox(docType: String, boxNo: String): String? {
        // Returns the cached package only when it still belongs to this box; otherwise searches
        // unsynced packages of the document type, and gives null when there are none.
        if (boxNo.isBlank()) return null
        val slot = localPkgId?.let { db.packageDao().getById(it) }
        if (slot != null && slot.boxNo == boxNo) return slot.id
        return db.packageDao().findUnsyncedByBox(docType, boxNo)?.id
    }

    // ---- 箱内明细编辑 ----------------------------------------------------------

    fun editItemLocation(index: Int, code: String) {
        // A blank location clears this row's location but leaves defaultLocation; a non-blank one
        // also becomes the new default for later rows and for the commit.
        val v = code.trim().uppercase()
        val s = _state.value
        if (index !in s.items.indices) return
        val items = s.items.toMutableList()
        items[index] = items[index].copy(locationCode = v)
        _state.value = s.copy(
            defaultLocation = if (v.isBlank()) s.defaultLocation else v,
            items = items,
        )
    }

    fun editItemQty(index: Int, qty: Int) {
        // qty is stored as given with no range check; 0 hides the row from effectiveItems but
        // keeps it in the list, so it can be restored.
        val s = _state.value
        if (index !in s.items.indices) return
        val items = s.items.toMutableList()
        items[index] = items[index].copy(qty = qty)
        _state.value = s.copy(items = items)
    }

    /** 数量 0 = 移除（不进提交）。 */
    fun removeItem(index: Int) = editItemQty(index, 0)

    /** 扫 SKU → 箱内清单追加一行（标为追加项，数量默认 1）。 */
    fun appendSku(code: String) {
        // Each scan adds a separate row, so scanning the same SKU twice gives two rows of qty 1
        // rather than one row of 2.
        val v = code.trim().uppercase()
        if (v.isEmpty()) return
        val s = _state.value
        // Rows need an open box because the commit sends them under boxNo.
        if (!s.hasBox) {
            _state.value = s.copy(notice = "请先扫箱唛")
            return
        }
        val items = s.items.toMutableList()
        items.add(
            ItemRow(
                sku = v, expectedQty = 0, qty = 1,
                locationCode = s.defaultLocation, isAdded = true,
            ),
        )
        _state.value = s.copy(skuInput = "", items = items, toast = "已加入 $v")
    }

    // ---- 确定 / 删除草稿 ---------------------------------------------------------

    fun commit() = doCommit(null)

    /** 上架主体；onSuccess 非空 = 自动完成（成功后接续开下一箱，失败不执行）。 */
    private fun doCommit(onSuccess: (() -> Unit)?) {
        val s = _state.value
        // The three guards run in order, so only the first unmet condition is reported.
        if (!s.hasBox) {
            _state.value = s.copy(notice = "请先扫箱唛")
            return
        }
        if (s.effectiveItems.isEmpty()) {
            _state.value = s.copy(notice = "箱内 SKU 为空，请至少追加一个 SKU 或点删除放弃")
            return
        }
        if (s.defaultLocation.isBlank()) {
            _state.value = s.copy(notice = "请先扫库位（库位号默认不变）")
            return
        }
        runAction("commit") { uuid ->
            // 先落默认库位，再逐行落与默认不同的库位，最后提交该箱
            val cur = _state.value
            // Derived ids ("-loc" and one per SKU) come from the base uuid, so a retry resends
            // every sub-request under the same ids.
            val locRes = client().scan(AsnScanRequest(
                uuid + "-loc", deviceName, null, type = "location",
                boxNo = cur.boxNo, locationCode = cur.defaultLocation,
            ))
            if (locRes is AsnOutcome.Fail) { fail(locRes, "落库位"); return@runAction }
            // 每行独立 uuid
            for (r in cur.effectiveItems) {
                // Example: with default A-01 and rows at A-01 and B-02, only the B-02 row gets its
                // own location request.
                if (r.locationCode.isBlank() || r.locationCode == cur.defaultLocation) continue
                val res = client().scan(AsnScanRequest(
                    AsnScanUuid.locSku(uuid, r.sku), deviceName, null,
                    type = "location", boxNo = cur.boxNo,
                    locationCode = r.locationCode, sku = r.sku,
                ))
                if (res is AsnOutcome.Fail) { fail(res, "落库位(${r.sku})"); return@runAction }
            }
            // The commit itself uses the bare uuid, and only quantities with qty above 0 are sent.
            val r = client().scan(AsnScanRequest(
                uuid, deviceName, null, type = "commit", boxNo = cur.boxNo,
                actualItems = cur.effectiveItems.map { ai -> AsnActualItem(ai.sku, ai.qty) },
            ))
            if (r is AsnOutcome.Fail) {
                fail(r, "确定上架")
                return@runAction
            }
            // 本地草稿转入同步队列；失败时仍推进到下一箱，并提示联系管理员
            val pres = runCatching { persistLocal(cur) }
            // The sync worker starts only when the package was actually queued.
            if (pres.isSuccess) SyncWorker.triggerNow(getApplication())
            // A locked tracking number carries over to the next box; an unlocked one is cleared.
            val keepRef = if (cur.trackingLocked) cur.trackingNo else ""
            // defaultLocation and trackingLocked are absent from this copy, so both carry over to
            // the next box.
            _state.value = _state.value.copy(
                // 下一箱：保留默认库位，锁定时保留快递单号；清空箱号/清单/照片
                busy = false,
                boxInput = "", skuInput = "",
                boxNo = "", docNo = "", customerCode = "",
                trackingNo = keepRef,
                wmsStatus = "", boxState = "none", heldBy = null,
                doneCount = cur.doneCount + 1, items = emptyList(), media = emptyList(),
                notice = pres.exceptionOrNull()?.let { e ->
                    "已上架成功，但本地落库失败（${e.javaClass.simpleName}: ${e.message ?: "无详情"}）：照片可能不会随包上传，请记录箱号后联系管理员"
                },
                toast = buildString {
                    append("已上架（第 ${cur.doneCount + 1} 箱）")
                    if (cur.diffCount > 0) append(" · ${cur.diffCount} 行与箱唛不一致，已标记核对 ❌")
                    if (cur.trackingLocked) append(" · 快递单号已自动引用")
                },
            )
            // Clearing first and then handing off means that, once scanBox starts its own action,
            // the outer runAction's uuid no longer matches pendingUuid, so its trailing checks
            // leave the new action's busy flag and retry context alone.
            if (onSuccess != null) clearPending()
            onSuccess?.invoke()
        }
    }

    /** 删除草稿：清屏 + 撤销服务端箱锁 + 清本地照片草稿。 */
    fun discard() {
        val s = _state.value
        if (!s.hasBox) {
            // With no box open there is nothing to revert on the server, so the screen is reset at
            // once, including the tracking lock and default location.
            _state.value = s.copy(
                locationInput = "", defaultLocation = "", trackingInput = "", trackingNo = "",
                trackingLocked = false, autoCompleteOnBoxScan = false, boxInput = "", skuInput = "",
                boxNo = "", docNo = "", customerCode = "", boxState = "none", heldBy = null,
                items = emptyList(), media = emptyList(), notice = null, toast = "已清屏",
            )
            dropLocalDraft()
            return
        }
        // 已开箱：服务端 revert 成功后清屏并丢本地草稿
        val rev = "revert"
        // Uses the revert request type as its own busy-notice key.
        runAction(rev) { uuid ->
            when (val r = client().scan(AsnScanRequest(uuid, deviceName, null, type = rev, boxNo = s.boxNo))) {
                is AsnOutcome.Ok -> {
                    _state.value = _state.value.copy(
                        busy = false, locationInput = "", defaultLocation = "", trackingNo = "", trackingInput = "", trackingLocked = false,
                        autoCompleteOnBoxScan = false, boxInput = "", skuInput = "", boxNo = "",
                        docNo = "", customerCode = "", wmsStatus = "", boxState = "none",
                        heldBy = null, items = emptyList(), media = emptyList(), notice = null,
                        toast = "草稿已删除，可重新扫描",
                    )
                    // Passes the box number captured before the action, because the state has just
                    // been cleared.
                    dropLocalDraft(s.boxNo)
                }
                is AsnOutcome.Fail -> fail(r, "删除草稿")
            }
        }
    }

    // ---- 离开（清局）-------------------------------------------------------------

    /** 当前是否有未收尾的草稿内容。 */
    fun hasDraftContent(): Boolean {
        val s = _state.value
        // localPkgId counts because a package can hold photos even after the box fields are
        // cleared.
        return s.hasBox || s.media.isNotEmpty() || localPkgId != null ||
            s.trackingNo.isNotBlank() || s.trackingInput.isNotBlank() ||
            s.boxInput.isNotBlank()
    }

    /**
     * 清局离开：等进行中的动作收尾（最多 AWAIT_IDLE_TIMEOUT_MS），撤销当前箱，
     * 清本地草稿后重置界面；失败也照常离开。
     */
    fun leaveAndClear(onDone: () -> Unit) {
        viewModelScope.launch {
            // Waits up to AWAIT_IDLE_TIMEOUT_MS; after the timeout it proceeds even if an action
            // is still busy.
            awaitIdle() // 提交中/撤销中不预清；空闲或超时后继续
            // Read after waiting, so a commit that finished meanwhile leaves no box to revert.
            val boxNo = if (_state.value.hasBox) _state.value.boxNo else null
            // busy makes runAction refuse new scans while leaving.
            _state.value = _state.value.copy(busy = true) // 离开期间防并发重入
            runCatching {
                // 撤销当前箱：失败也继续离开
                if (boxNo != null) {
                    runCatching {
                        // Sent with a fresh random uuid that is not stored, so a failed revert is
                        // never retried; the inner runCatching lets leaving continue.
                        client().scan(AsnScanRequest(
                            UUID.randomUUID().toString(), deviceName, null,
                            type = "revert", boxNo = boxNo,
                        ))
                    }
                }
                clearLocalDraftsForLeave()
                // The fresh UiState also resets busy, the doneCount counter and the tracking lock.
                _state.value = UiState()
            }
            // Runs even if the block above threw before resetting the state.
            _state.value = _state.value.copy(busy = false)
            clearPending()
            // Called whatever happened above, so the caller can always navigate away.
            onDone()
        }
    }

    /** 删除 asn 类型全部仍为 DRAFT 的草稿包及其文件。 */
    private suspend fun clearLocalDraftsForLeave() {
        // Cleared first so no later call reuses a package that is about to be deleted.
        localPkgId = null
        for (p in db.packageDao().draftsByDocType("asn")) {
            // Status is read again per package, and only packages still in DRAFT are deleted.
            val cur = db.packageDao().getById(p.id)
            if (cur != null && cur.status == "DRAFT") {
                BoxMediaHelper.deletePackageWithFiles(db, cur.id)
            }
        }
    }

    /** 等待 busy 结束，最多 timeoutMs（每 100ms 轮询一次）。 */
    private suspend fun awaitIdle(timeoutMs: Long = AWAIT_IDLE_TIMEOUT_MS) {
        // With the default 8000 ms this means at most about 80 polls of 100 ms each.
        val deadline = System.currentTimeMillis() + timeoutMs
        while (_state.value.busy && System.currentTimeMillis() < deadline) {
            delay(100)
        }
    }

    /** 上架成功后把该箱草稿包写成 QUEUED，并重写箱内明细，交给 SyncWorker 上传。 */
    private suspend fun persistLocal(s: UiState) {
        // Database work runs on the IO dispatcher.
        withContext(Dispatchers.IO) {
            val now = System.currentTimeMillis()
            // Creates a package when none exists, so a box committed without photos still yields a
            // queued package with its items.
            val pid = resolvePkgForBox("asn", s.boxNo) ?: BoxMediaHelper.ensureDraftPackage(
                db, null, "asn", s.docNo.ifBlank { null },
                s.boxNo.ifBlank { null }, s.customerCode.ifBlank { null },
                s.trackingNo.ifBlank { null },
                s.defaultLocation.ifBlank { null },
            )
            // Overwrites the package fields from the committed state, storing blank values as
            // null.
            db.packageDao().getById(pid)?.let { pkg ->
                pkg.trackingNo = s.trackingNo.ifBlank { null }
                pkg.customerCode = s.customerCode.ifBlank { null }
                pkg.locationCode = s.defaultLocation.ifBlank { null }
                pkg.docNo = s.docNo.ifBlank { null }
                pkg.boxNo = s.boxNo.ifBlank { null }
                pkg.status = "QUEUED"
                pkg.updatedAt = now
                db.packageDao().upsert(pkg)
            }
            // Existing item rows are deleted and then rewritten from effectiveItems with positions
            // starting at 1, so a repeated persist does not duplicate rows.
            db.itemDao().byPackage(pid).forEach { db.itemDao().deleteById(it.id) }
            s.effectiveItems.forEachIndexed { i, row ->
                db.itemDao().upsert(
                    LocalItemEntity(
                        UUID.randomUUID().toString(), pid, row.sku, row.qty, i + 1, null,
                        row.locationCode.ifBlank { null },
                    ),
                )
            }
            // Cleared so the next box never resolves to this now-queued package.
            localPkgId = null
        }
    }

    /** 丢掉当前箱的本地草稿包（仅 DRAFT 状态），连同照片文件。 */
    private fun dropLocalDraft(boxNo: String = "") {
        // The id is captured and cleared before the coroutine runs, so a package id set afterwards
        // by a new scan is not the one deleted.
        val slot = localPkgId
        localPkgId = null
        viewModelScope.launch {
            runCatching {
                val id = slot
                    ?: if (boxNo.isNotBlank()) db.packageDao().findUnsyncedByBox("asn", boxNo)?.id else null
                if (id != null) {
                    val pkg = db.packageDao().getById(id)
                    // Only DRAFT packages are deleted; a QUEUED one stays for the sync worker.
                    if (pkg != null && pkg.status == "DRAFT") {
                        BoxMediaHelper.deletePackageWithFiles(db, id)
                    }
                }
            }
        }
    }

    // ---- 照片：挂当前箱 ----------------------------------------------------------

    fun addMedia(type: String, filePath: String, durationMs: Long?, fileSize: Long) {
        // The state is captured at call time, so the photo is bound to the box open when it was
        // taken.
        val s = _state.value
        if (!s.hasBox) {
            _state.value = s.copy(notice = "请先扫箱唛再拍照（照片按箱级绑定）")
            return
        }
        viewModelScope.launch {
            runCatching {
                val pid = resolvePkgForBox("asn", s.boxNo) ?: BoxMediaHelper.ensureDraftPackage(
                    db, null, "asn", s.docNo.ifBlank { null },
                    s.boxNo.ifBlank { null }, s.customerCode.ifBlank { null },
                    s.trackingNo.ifBlank { null },
                    s.defaultLocation.ifBlank { null },
                )
                localPkgId = pid
                // Returns the package's updated media list, which replaces the on-screen list.
                val list = BoxMediaHelper.addMedia(db, pid, type, filePath, durationMs, fileSize)
                _state.value = _state.value.copy(
                    media = list, toast = if (type == "VIDEO") "视频已保存" else "照片已保存",
                )
            }.onFailure { e ->
                _state.value = _state.value.copy(
                    notice = "${if (type == "VIDEO") "视频" else "照片"}未能保存（${e.javaClass.simpleName}: ${e.message ?: "无详情"}），请重拍")
            }
        }
    }

    fun removeMedia(mediaId: String) {
        viewModelScope.launch {
            // Without a current package there is nothing to remove from, and the call does
            // nothing.
            val pid = localPkgId ?: return@launch
            runCatching {
                // File deletion errors are ignored on their own, so the media record is still
                // removed.
                db.mediaDao().getById(mediaId)?.let { m -> runCatching { File(m.filePath).delete() } }
                val list = BoxMediaHelper.deleteMedia(db, pid, mediaId)
                _state.value = _state.value.copy(media = list, toast = "已删除")
            }
        }
    }

    // ---- 请求生命周期 ------------------------------------------------------------

    /** 串行执行一个服务端动作：忙时拒绝；记下 uuid 与动作以便失败重试。 */
    private fun runAction(uuidKey: String, block: suspend (String) -> Unit) {
        // A second action while one is running is refused with a notice rather than queued.
        if (_state.value.busy) {
            _state.value = _state.value.copy(notice = "上一动作处理中（$uuidKey），请稍候再扫")
            return
        }
        // Each new action gets a fresh uuid; only retry() reuses one.
        val uuid = UUID.randomUUID().toString()
        pendingUuid = uuid
        pendingAction = { u -> block(u) }
        pendingRetained = false
        _state.value = _state.value.copy(busy = true, notice = null)
        viewModelScope.launch {
            // A thrown exception produces a notice, and because pendingRetained stays false the
            // retry context is then cleared.
            runCatching { block(uuid) }.onFailure(::actionFailed)
            // busy is reset only if this action still owns the pending slot, so an action chained
            // through onSuccess keeps its own busy flag.
            if (pendingUuid == uuid && _state.value.busy) {
                _state.value = _state.value.copy(busy = false)
            }
            if (!pendingRetained && pendingUuid == uuid) clearPending()
        }
    }

    /** 用上次的 uuid 重发失败的动作。 */
    fun retry() {
        val act = pendingAction ?: return
        if (_state.value.busy) return
        // pendingUuid is set together with pendingAction, so a new uuid is used only if they have
        // come apart.
        val uuid = pendingUuid ?: UUID.randomUUID().toString()
        viewModelScope.launch {
            _state.value = _state.value.copy(busy = true, notice = null)
            // Reset so that only a fail() during this attempt can keep the context for another
            // retry.
            pendingRetained = false
            runCatching { act(uuid) }.onFailure(::actionFailed)
            if (pendingUuid == uuid && _state.value.busy) _state.value = _state.value.copy(busy = false)
            if (!pendingRetained && pendingUuid == uuid) clearPending()
        }
    }

    /** An action that threw: a notice tells the user it did not go through. */
    private fun actionFailed(e: Throwable) {
        // Sets the notice only; busy and the retry context are handled by the caller.
        _state.value = _state.value.copy(notice = "操作失败（${e.javaClass.simpleName}: ${e.message ?: "无详情"}）")
    }

    private fun clearPending() {
        pendingUuid = null
        pendingAction = null
    }

    private fun fail(outcome: AsnOutcome.Fail, from: String) {
        // Maps each known server code to a message, falling back to the server's text or to the
        // raw code.
        val msg = when (outcome.code) {
            AsnCode.UNREACHABLE -> outcome.message ?: "中转不可达"
            AsnCode.PARAM -> asnParamMessage(outcome, from)
            AsnCode.BOX_NOT_FOUND -> "箱唛未同步，已触发一次下发，请稍后重扫"
            AsnCode.NEED_BOX_SCAN, AsnCode.NEED_BOX_SCAN_COMMIT -> "请先扫箱唛"
            AsnCode.BOX_HELD -> outcome.message ?: "该箱已被他人占用"
            AsnCode.FLUSH_FAILED -> "中转落盘失败，请重试（草稿已保留）"
            else -> outcome.message ?: "中转返回异常（${outcome.code}）"
        }
        // 不可达 / 落盘失败 / 箱唛未同步：保留上下文以便重试
        val retryable = outcome.code == AsnCode.UNREACHABLE || outcome.code == AsnCode.FLUSH_FAILED || outcome.code == AsnCode.BOX_NOT_FOUND
        // Only unreachable, flush-failed and box-not-found outcomes keep the uuid and action for
        // retry; every other code clears them.
        pendingRetained = retryable
        if (!retryable) clearPending()
        // Clears busy itself, so the screen unlocks even when the block returns right after
        // calling this.
        _state.value = _state.value.copy(busy = false, notice = msg, toast = null)
    }

    fun consumeNotice() {
        _state.value = _state.value.copy(notice = null)
    }
    fun consumeToast() {
        _state.value = _state.value.copy(toast = null)
    }
    private var transientNoticeJob: Job? = null
    private fun showTransientNotice(message: String) {
        // A newer message cancels the timer of the previous one.
        transientNoticeJob?.cancel()
        transientNoticeJob = viewModelScope.launch {
            _state.value = _state.value.copy(transientNotice = message)
            delay(2_000)
            // Clears only if the message is unchanged, so a newer popup is not erased by an older
            // timer.
            if (_state.value.transientNotice == message) {
                _state.value = _state.value.copy(transientNotice = null)
            }
        }
    }

    /**
     * Example: "30-20.5-10" matches; "1000-1-1" fails because a segment has four digits, and
     * "1.234-1-1" fails because of three decimals.
     */
    fun isValidSize(v: String) = SIZE_REGEX.matches(v.trim())

    companion object {
        // Anchored at the start only, so any input beginning with RV matches.
        private val BOX_NO_PREFIX_REGEX = Regex("^RV", RegexOption.IGNORE_CASE)
        // RV{客户段}-{YYMMDD}-{序号}-{箱号}，大小写均可
        private val ASN_BOX_REGEX = Regex("""^RV[A-Z0-9]+-\d{6}-\d{4}-\d+$""", RegexOption.IGNORE_CASE)
        // 长-宽-高，每段最多 3 位整数、2 位小数
        private val SIZE_REGEX = Regex("""^\d{1,3}(?:\.\d{1,2})?-\d{1,3}(?:\.\d{1,2})?-\d{1,3}(?:\.\d{1,2})?$""")
        // Upper bound used by leaveAndClear when waiting for a running action to finish.
        private const val AWAIT_IDLE_TIMEOUT_MS = 8_000L
    }
}

/*
 * Runs the inbound-ASN sorting screen as three steps held in one StateFlow of UiState: the batch
 * list, the create form, and sorting inside a batch. Each relay call builds a fresh AsnClient and
 * gets back an AsnOutcome. Ok results are copied into the state, and Fail results go through
 * fail(), which sets the notice, clears busy and decides whether the action stays retryable. Box,
 * location, commit and revert requests go through runAction, which refuses new work while busy and
 * keeps the request UUID for retry(). Photos attach to a local draft package per box, tracked by
 * localPkgId, which is committed locally only after the relay accepts a commit and is deleted on
 * revert or when leaving the batch.
 */
package com.talbelix.tjpz.ui.asn

import android.app.Application
import android.os.Build
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.talbelix.tjpz.BuildConfig
import com.talbelix.tjpz.TjpzApp
import com.talbelix.tjpz.data.local.AppDatabase
import com.talbelix.tjpz.data.local.BoxMediaHelper
import com.talbelix.tjpz.data.local.LocalMediaEntity
import com.talbelix.tjpz.data.remote.ASN_MSG_UNPAIRED
import com.talbelix.tjpz.data.remote.AsnActualItem
import com.talbelix.tjpz.data.remote.AsnBatch
import com.talbelix.tjpz.data.remote.AsnBoxItem
import com.talbelix.tjpz.data.remote.AsnBoxRow
import com.talbelix.tjpz.data.remote.AsnClient
import com.talbelix.tjpz.data.remote.AsnCode
import com.talbelix.tjpz.data.remote.AsnCreateBatchRequest
import com.talbelix.tjpz.data.remote.AsnDocDetail
import com.talbelix.tjpz.data.remote.AsnOutcome
import com.talbelix.tjpz.data.remote.AsnPendingDoc
import com.talbelix.tjpz.data.remote.AsnScanRequest
import com.talbelix.tjpz.data.remote.AsnSpecProgress
import com.talbelix.tjpz.data.remote.RelayHealth
import com.talbelix.tjpz.data.remote.RelayPairingEngine
import com.talbelix.tjpz.data.remote.asnParamMessage
import com.talbelix.tjpz.sync.SyncWorker
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Inbound-ASN sorting over the relay: batch list → create batch → sort boxes
 * (scan box, scan location, commit / revert) with box-level photos kept locally.
 */
class AsnSortViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * Methods replace this value with a modified copy rather than mutating fields, so collectors
     * receive a whole new UiState on each change.
     */
    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state
    /**
     * The last action given to runAction, which retry() replays with pendingUuid so the repeated
     * request carries the same id; clearPending() empties both.
     */
    private var pendingAction: (suspend (uuid: String) -> Unit)? = null
    private var pendingUuid: String? = null
    /**
     * Set by fail() only for retryable codes and reset before each attempt; after the block,
     * runAction and retry clear the pending action when it is still false.
     */
    private var pendingRetained: Boolean = false  // true = keep the pending action for retry
    /**
     * Local draft package of the current box, set by scanBox and addMedia; cleared after a local
     * commit, by dropDraftForBox for the current box, and when leaving the batch.
     */
    private var localPkgId: String? = null
    /**
     * Sent with create and scan requests and compared with a box row's heldBy to find draft boxes
     * held by this device.
     */
    val deviceName: String = Build.MODEL ?: "phone"

    /**
     * Looked up on each access instead of being kept in a field.
     */
    private val db get() = AppDatabase.get(getApplication())
    /**
     * A new client per call, so a relay base changed in prefs is used from the next request on.
     */
    private suspend fun client() = AsnClient(getApplication<TjpzApp>().prefs().getRelayBase(BuildConfig.DEFAULT_RELAY_BASE))

    // ---------- navigation ----------

    fun loadBatches() {
        // busy is set first; the unpaired, Ok and Fail paths below each clear it, the last one
        // through fail().
        viewModelScope.launch {
            _state.value = _state.value.copy(busy = true)
            // pairing state not known yet: check it once before listing
            if (RelayHealth.current == RelayHealth.State.UNKNOWN) {
                // The pair check runs only while the state is UNKNOWN, so a known state costs no
                // extra relay round trip before listing.
                RelayPairingEngine(getApplication<TjpzApp>().prefs())
                    .refreshPairCheck()
            }
            // When unpaired, the list is emptied and no listing is tried; fatalBatch is cleared so
            // consuming this notice does not trigger backToBatches().
            if (RelayHealth.current == RelayHealth.State.UNPAIRED) {
                _state.value = _state.value.copy(
                    step = Step.BATCH_LIST, busy = false, batches = emptyList(),
                    notice = ASN_MSG_UNPAIRED, toast = null, fatalBatch = false
                )
                return@launch
            }
            // On failure the step is still forced to BATCH_LIST after fail(), so the screen leaves
            // whatever step it was on.
            when (val r = client().listBatches()) {
                is AsnOutcome.Ok -> _state.value = _state.value.copy(
                    step = Step.BATCH_LIST, busy = false, batches = r.data.batches
                )
                is AsnOutcome.Fail -> { fail(r, "加载批次列表"); _state.value = _state.value.copy(step = Step.BATCH_LIST) }
            }
        }
    }

    /** Leave the create form and return to the batch list. */
    fun exitCreate() {
        // The step changes at once and the reloaded list replaces batches when it arrives; busy is
        // not set for this reload.
        _state.value = _state.value.copy(step = Step.BATCH_LIST)
        viewModelScope.launch {
            when (val r = client().listBatches()) {
                is AsnOutcome.Ok -> _state.value = _state.value.copy(batches = r.data.batches)
                is AsnOutcome.Fail -> fail(r, "加载批次列表")
            }
        }
    }

    /** Open the create form: load pending inbound orders. */
    fun openCreate() {
        // Selection and box input are reset before the pending docs load, while customerCode keeps
        // its current value.
        _state.value = _state.value.copy(step = Step.CREATE, selectedDocs = emptySet(), boxInput = "")
        viewModelScope.launch {
            _state.value = _state.value.copy(busy = true)
            // customerCodeOf keeps a chosen customer, or takes the single customer of the pending
            // docs: docs of A001 and A001 give A001, docs of A001 and B002 leave it blank.
            when (val r = client().pendingDocs()) {
                is AsnOutcome.Ok -> _state.value = _state.value.copy(
                    busy = false, pendingDocs = r.data.docs,
                    customerCode = customerCodeOf(_state.value.customerCode, r.data.docs)
                )
                is AsnOutcome.Fail -> fail(r, "加载可建批入库单")
            }
        }
    }

    fun setCustomerCode(code: String) {
        // Changing the customer empties the selection, so no doc of another customer stays
        // selected.
        _state.value = _state.value.copy(customerCode = code, selectedDocs = emptySet())
    }

    fun toggleDoc(docNo: String) {
        val s = _state.value
        // Set minus or plus the doc number, so a second tap on the same doc unselects it.
        _state.value = s.copy(selectedDocs = if (docNo in s.selectedDocs) s.selectedDocs - docNo else s.selectedDocs + docNo)
    }

    fun toggleAllDocs() {
        val s = _state.value
        // Select-all covers only docs of the chosen customer; with 3 such docs and 3 selected it
        // clears, with 2 selected it selects all 3.
        val all = s.pendingDocs.filter { it.customerCode == s.customerCode }.map { it.docNo }
        _state.value = s.copy(selectedDocs = if (s.selectedDocs.size == all.size) emptySet() else all.toSet())
    }

    /** Manual create by picked docs. */
    fun createBatchByDocs() {
        val s = _state.value
        // Both checks run before any relay call, and only a notice is shown when they fail.
        if (s.customerCode.isBlank()) { _state.value = s.copy(notice = "请先选择客户代码"); return }
        if (s.selectedDocs.isEmpty()) { _state.value = s.copy(notice = "请至少勾选一个入库单"); return }
        doCreate(s.customerCode, s.selectedDocs.toList(), null)
    }

    /** Input of the create form's "scan a box to create a batch" field. */
    fun setBoxInput(v: String) { _state.value = _state.value.copy(boxInput = v) }

    /** Create a batch from any box barcode of the chosen customer. */
    fun createBatchByBox(boxNo: String) {
        val s = _state.value
        // Normalised to trimmed upper case before the checks and the request.
        val bn = boxNo.trim().uppercase()
        if (bn.isEmpty()) return
        if (s.customerCode.isBlank()) {
            _state.value = s.copy(notice = "请先选择客户代码，再扫该客户的任一箱唛"); return
        }
        // Box-based creation sends an empty doc list and the box number instead.
        doCreate(s.customerCode, docs = emptyList(), boxNo = bn)
    }

    /**
     * Shared by both create paths: the doc path passes docs with a null box, the box path passes
     * an empty list with the box.
     */
    private fun doCreate(customerCode: String, docs: List<String>, boxNo: String?) {
        viewModelScope.launch {
            _state.value = _state.value.copy(busy = true, notice = null)
            when (val r = client().createBatch(AsnCreateBatchRequest(
                customerCode, docs, boxNo, deviceName))) {
                is AsnOutcome.Ok -> {
                    // busy is cleared here and enterBatch sets it again while it loads the new
                    // batch's docs.
                    _state.value = _state.value.copy(busy = false, toast = "批次 ${r.data.batchNo} 已创建（${r.data.docNos.size} 个入库单）", boxInput = "")
                    enterBatch(r.data.batchNo)
                }
                is AsnOutcome.Fail -> fail(r, "创建批次")
            }
        }
    }

    /**
     * Loads the batch's docs and resets every current-box field so nothing from an earlier batch
     * or box carries over; customerCode becomes the batch's, or empty when null.
     */
    fun enterBatch(batchNo: String) {
        viewModelScope.launch {
            _state.value = _state.value.copy(busy = true, notice = null)
            when (val r = client().docs(batchNo)) {
                is AsnOutcome.Ok -> {
                    _state.value = _state.value.copy(
                        step = Step.SORT, busy = false, batchNo = batchNo, docs = r.data.docs,
                        customerCode = r.data.customerCode.orEmpty(),
                        curBoxNo = "", curDocNo = "", curItems = emptyList(), curBoxState = "none",
                        curLocation = "", needLocation = false, recommendedLocation = null,
                        heldBy = null, locInput = "",
                        progress = null, lastRealSeq = null
                    )
                }
                is AsnOutcome.Fail -> fail(r, "打开批次")
            }
        }
    }

    fun backToBatches() {
        // Clears sort-stage fields and fatalBatch synchronously, then loadBatches() reloads the
        // list.
        _state.value = _state.value.copy(
            step = Step.BATCH_LIST, batchNo = "", docs = emptyList(), curBoxNo = "", curDocNo = "",
            curItems = emptyList(), curBoxState = "none", curLocation = "", progress = null,
            media = emptyList(), notice = null, fatalBatch = false
        )
        loadBatches()
    }

    /** Return to the create form. */
    fun backToCreate() { _state.value = _state.value.copy(step = Step.CREATE, notice = null) }

    // ---------- leaving a batch ----------

    /** True while sorting a batch with a current box, a local draft package,
     *  or a draft box held by this device. */
    fun hasDraftContent(): Boolean {
        val s = _state.value
        // Outside SORT or without a batch there is nothing to lose.
        if (s.step != Step.SORT || s.batchNo.isBlank()) return false
        // A current box or a local package slot counts even when the relay rows show no draft held
        // by this device.
        if (s.curBoxNo.isNotBlank() || localPkgId != null) return true
        // a draft box owned by me appears in some doc's box rows
        return s.docs.any { d -> d.boxes.any { it.heldBy == deviceName && it.scanState == "draft" } }
    }

    /**
     * Leave the batch: wait (bounded) for the running action, release every
     * draft box held by this device, delete the matching local drafts, return
     * to the batch list and then call [onDone].
     */
    fun leaveAndClear(onDone: () -> Unit) {
        val s = _state.value
        // Outside sorting, onDone runs at once and the relay is not touched.
        if (s.step != Step.SORT || s.batchNo.isBlank()) {
            onDone(); return
        }
        viewModelScope.launch {
            // Waits up to AWAIT_IDLE_TIMEOUT_MS for busy to clear so a running scan or commit does
            // not race the reverts below.
            awaitIdleForLeave()
            _state.value = _state.value.copy(busy = true)
            runCatching {
                val batchNo = _state.value.batchNo
                // Fresh docs are preferred so every box this device holds is seen; on failure the
                // cached docs are used.
                val docs = when (val r = client().docs(batchNo)) {
                    is AsnOutcome.Ok -> r.data.docs
                    is AsnOutcome.Fail -> _state.value.docs
                }
                // boxSet gathers every box of the batch for the local cleanup; heldDraftBoxes
                // gathers, without duplicates, only drafts held by this device, and only these get
                // a revert.
                val boxSet = LinkedHashSet<String>()
                val heldDraftBoxes = mutableListOf<String>()
                docs.forEach { d ->
                    d.boxes.forEach { b ->
                        boxSet.add(b.boxNo)
                        if (b.heldBy == deviceName && b.scanState == "draft" && b.boxNo !in heldDraftBoxes) {
                            heldDraftBoxes.add(b.boxNo)
                        }
                    }
                }
                val cur = _state.value
                // The current box is added even if the doc rows lack it, for example when the
                // refresh after scanning failed; it is reverted only in the draft state.
                if (cur.curBoxNo.isNotBlank()) {
                    boxSet.add(cur.curBoxNo)
                    if (cur.curBoxState == "draft" && cur.curBoxNo !in heldDraftBoxes) {
                        heldDraftBoxes.add(cur.curBoxNo)
                    }
                }
                for (bn in heldDraftBoxes) {
                    // Each revert has its own runCatching and a fresh UUID, so one failing revert
                    // does not stop the others; their results are not read.
                    runCatching {
                        client().scan(AsnScanRequest(
                            UUID.randomUUID().toString(), deviceName, batchNo, "revert", bn))
                    }
                }
                clearLocalDraftsForLeave(boxSet)
                // Resetting to a fresh UiState drops every batch and box field at once.
                _state.value = UiState(step = Step.BATCH_LIST)
            }
            // Runs whether or not the block threw: busy is cleared, the retry slot emptied so
            // retry() cannot replay an action of the left batch, the list reloaded, then onDone.
            _state.value = _state.value.copy(busy = false)
            clearPending()
            loadBatches()
            onDone()
        }
    }

    /** Delete local ASN drafts of the current slot or of the given boxes (only while still DRAFT). */
    private suspend fun clearLocalDraftsForLeave(boxNos: Set<String>) {
        // The slot is read and cleared first, so a later photo cannot attach to a package deleted
        // below.
        val slot = localPkgId
        localPkgId = null
        for (d in db.packageDao().draftsByDocType("asn")) {
            // A draft is kept unless it is the current slot or its boxNo is in boxNos.
            if (d.id != slot && !(d.boxNo != null && d.boxNo in boxNos)) continue
            val cur = db.packageDao().getById(d.id)
            // Re-read by id and deleted only while still DRAFT, so a package committed meanwhile
            // survives.
            if (cur != null && cur.status == "DRAFT") {
                BoxMediaHelper.deletePackageWithFiles(db, cur.id)
            }
        }
    }

    // bounded wait for the running action before leaving
    private suspend fun awaitIdleForLeave(timeoutMs: Long = AWAIT_IDLE_TIMEOUT_MS) {
        val deadline = System.currentTimeMillis() + timeoutMs
        // Polls every 100 ms; with the default 8000 ms that is about 80 checks, after which it
        // returns even if still busy.
        while (_state.value.busy && System.currentTimeMillis() < deadline) delay(100)
    }

    // ---------- sorting ----------

    fun scanBox(boxNo: String) {
        val s = _state.value
        // Nothing is sent without a batch or with blank input.
        if (s.batchNo.isBlank()) return
        val trimmed = boxNo.trim().uppercase()
        if (trimmed.isEmpty()) return
        // RVA001-260912-0002-1 matches: RV, a letter-digit segment, six digits, four digits, then
        // a box number of any length.
        if (!ASN_BOX_REGEX.matches(trimmed)) {
            // FBA FD- 是装箱号，属 FBA 装箱模块，这里不走（仅分拣入库单箱唛）
            val hint = when {
                // Hints are tried in order: an FD- prefix first, then an RV prefix that failed the
                // full pattern, such as RVA001-260912-0002 without a box number, otherwise a
                // general format hint.
                trimmed.startsWith("FD-", ignoreCase = true) ->
                    "「$trimmed」是 FBA 装箱号，属 FBA 装箱模块；本页仅分拣入库单箱唛（RV…）"
                BOX_NO_PREFIX_REGEX.containsMatchIn(trimmed) ->
                    "「$trimmed」是入库单号，不是箱唛；箱唛须为 RV{客户段}-{YYMMDD}-{序号}-{箱序号}（如 …-1）"
                else -> "箱唛格式无效：应为 RV{客户段}-{YYMMDD}-{序号}-{箱号}，如 RVA001-260912-0002-1"
            }
            _state.value = s.copy(notice = hint)
            return
        }
        // The snapshot s is captured, so the request uses the batch as it was at the tap, also
        // when retry() replays it.
        runAction("box") { uuid ->
            when (val r = client().scan(AsnScanRequest(
                uuid, deviceName, s.batchNo, "box", trimmed))) {
                is AsnOutcome.Ok -> {
                    val d = r.data
                    // Missing fields fall back to the scanned box number, an empty doc number, no
                    // items and the draft state; lastRealSeq resets because the new box has no
                    // real sequence yet.
                    _state.value = _state.value.copy(
                        busy = false, boxInput = "", curBoxNo = d.boxNo ?: trimmed, curDocNo = d.docNo ?: "",
                        curItems = d.items ?: emptyList(), curBoxState = d.boxState ?: "draft",
                        needLocation = d.needLocation, recommendedLocation = d.recommendedLocation,
                        heldBy = d.heldBy, locInput = "", curLocation = "", progress = d.progress,
                        lastRealSeq = null, notice = null,
                        toast = if (d.alreadyScanned) "该箱已扫过（重试命中）" else null
                    )
                    // no location scan needed: take the recommended location directly
                    if (!d.needLocation && !d.recommendedLocation.isNullOrBlank()) {
                        _state.value = _state.value.copy(curLocation = d.recommendedLocation!!)
                    }
                    refreshDocs()   // keep the multi-docs column fresh on every box scan
                    // local draft package for this box, so photos attach to it
                    runCatching {
                        val box = d.boxNo ?: trimmed
                        val existing = resolvePkgForBox("asn", box)
                        val pid = BoxMediaHelper.ensureDraftPackage(db, existing, "asn", d.docNo, box, _state.value.customerCode, null, d.recommendedLocation)
                        localPkgId = pid
                        val media = BoxMediaHelper.listMedia(db, pid)
                        _state.value = _state.value.copy(media = media)
                    }
                }
                is AsnOutcome.Fail -> fail(r, "扫箱唛")
            }
        }
    }

    fun setLocInput(v: String) { _state.value = _state.value.copy(locInput = v) }

    /** Scan the location for the current box. */
    fun scanLocation(code: String) {
        val s = _state.value
        // Same blank-batch and blank-input guards as scanBox.
        if (s.batchNo.isBlank()) return
        val loc = code.trim().uppercase()
        if (loc.isEmpty()) return
        // Without a current box the location input is cleared and the user is asked to scan a box
        // first.
        if (s.curBoxNo.isBlank()) { _state.value = s.copy(locInput = "", notice = "请先扫箱唛"); return }
        runAction("location") { uuid ->
            when (val r = client().scan(AsnScanRequest(
                uuid, deviceName, s.batchNo, "location", s.curBoxNo, loc))) {
                is AsnOutcome.Ok -> {
                    // Clears needLocation, so commit() stops blocking, and drops the
                    // recommendation; the location falls back to the scanned code when the reply
                    // has none.
                    _state.value = _state.value.copy(
                        busy = false, locInput = "", curLocation = r.data.locationCode ?: loc,
                        needLocation = false, recommendedLocation = null, progress = r.data.progress, notice = null)
                    refreshDocs()
                }
                is AsnOutcome.Fail -> fail(r, "扫库位")
            }
        }
    }

    /**
     * Commit the current box; the local package is saved only after the relay
     * accepted the commit.
     */
    fun commit() {
        val s = _state.value
        // Commit needs a current box and, while needLocation is set, a scanned location.
        if (s.curBoxNo.isBlank()) { _state.value = s.copy(notice = "请先扫箱唛"); return }
        if (s.needLocation && s.curLocation.isBlank()) {
            _state.value = s.copy(notice = "该规格首次上架，请先扫库位"); return
        }
        // actual items are not sent while SEND_ACTUAL_ITEMS_ON_SORT is off
        val actual: List<AsnActualItem>? = null
        runAction("commit") { uuid ->
            val r = client().scan(AsnScanRequest(
                uuid, deviceName, s.batchNo, "commit", s.curBoxNo,
                if (s.curLocation.isBlank()) null else s.curLocation, actualItems = actual))
            // A failed commit returns before any local work, so the local package stays a draft
            // and the box stays current.
            val d = when (r) {
                is AsnOutcome.Ok -> r.data
                is AsnOutcome.Fail -> { fail(r, "完成提交"); return@runAction }
            }
            val seq = d.realSeq
            // persistLocal runs only after the relay accepted; sync is triggered only when it
            // succeeded.
            val pres = runCatching { persistLocal(s) }
            if (pres.isSuccess) SyncWorker.triggerNow(getApplication())
            val e = pres.exceptionOrNull()
            // A local failure does not undo the relay commit: the notice reports it and the box is
            // still cleared below.
            val notice = if (e != null) {
                "已提交服务端，但本地落库失败（${e.javaClass.simpleName}: ${e.message ?: "无详情"}）：照片可能不会随包上传，请记录箱号后联系管理员"
            } else null
            _state.value = _state.value.copy(
                busy = false, curBoxState = "committed", progress = d.progress, lastRealSeq = seq,
                media = emptyList(), notice = notice,
                toast = if (seq != null) "已提交 · 真实序号 $seq" else "已提交"
            )
            // Passing true keeps the toast set just above.
            clearCurrentBox(true)
            refreshDocs()
        }
    }

    fun revertCurrent() {
        val s = _state.value
        if (s.curBoxNo.isBlank()) { _state.value = s.copy(notice = "当前无待处理箱"); return }
        // Reverting the current box also clears it on success, while revertBox leaves the current
        // box as it is.
        doRevert(s.curBoxNo) { clearCurrentBox(true) }
    }

    fun revertBox(boxNo: String) {
        doRevert(boxNo) {}
    }

    private fun doRevert(boxNo: String, onOk: () -> Unit) {
        val s = _state.value
        // Nothing is sent without a batch.
        if (s.batchNo.isBlank()) return
        runAction("revert") { uuid ->
            when (val r = client().scan(AsnScanRequest(
                uuid, deviceName, s.batchNo, "revert", boxNo))) {
                is AsnOutcome.Ok -> {
                    val d = r.data
                    // The local draft is dropped before the state update, synchronously clearing
                    // the slot when this is the current box.
                    dropDraftForBox(boxNo)
                    // prevState reports what the relay undid: a commit, a draft hold, or anything
                    // else meaning there was nothing to undo.
                    val desc = when (d.prevState) {
                        "committed" -> "已撤销提交并减数（原序号 ${d.prevRealSeq ?: "-"}）"
                        "draft" -> "已释放占位"
                        else -> "该箱本就未扫，无变化"
                    }
                    _state.value = _state.value.copy(
                        busy = false, progress = d.progress,
                        media = if (boxNo == _state.value.curBoxNo) emptyList() else _state.value.media,
                        notice = null, toast = "$boxNo $desc"
                    )
                    onOk()
                    refreshDocs()
                }
                is AsnOutcome.Fail -> fail(r, "删除（释放）")
            }
        }
    }

    private fun clearCurrentBox(keepToast: Boolean) {
        val s = _state.value
        // Every current-box field returns to its default; keepToast true keeps the toast of the
        // action that just finished.
        _state.value = s.copy(
            locInput = "", curBoxNo = "", curDocNo = "", curItems = emptyList(), curBoxState = "none",
            curLocation = "", needLocation = false, recommendedLocation = null, heldBy = null,
            media = emptyList(), toast = if (keepToast) s.toast else null
        )
    }

    private suspend fun refreshDocs() {
        val batchNo = _state.value.batchNo
        // Failures are silent, so the column keeps its last docs.
        if (batchNo.isBlank()) return
        when (val r = client().docs(batchNo)) {
            is AsnOutcome.Ok -> _state.value = _state.value.copy(docs = r.data.docs)
            is AsnOutcome.Fail -> {}
        }
    }

    private suspend fun persistLocal(s: UiState) {
        // Runs on IO; reuses the box's package or creates one, passes it to commitDraftPackage and
        // clears the slot; exceptions reach the runCatching in commit().
        withContext(Dispatchers.IO) {
            val existing = resolvePkgForBox("asn", s.curBoxNo)
            val pid = BoxMediaHelper.ensureDraftPackage(
                db, existing, "asn", s.curDocNo.ifBlank { null }, s.curBoxNo,
                s.customerCode.ifBlank { null }, null, s.curLocation.ifBlank { null })
            BoxMediaHelper.commitDraftPackage(db, pid)
            localPkgId = null
        }
    }

    private suspend fun resolvePkgForBox(docType: String, boxNo: String): String? {
        // A blank box gives null; otherwise the slot is used only when it belongs to this box,
        // else an unsynced package for the box is looked up.
        if (boxNo.isBlank()) return null
        val draft = localPkgId?.let { db.packageDao().getById(it) }
        if (draft != null && draft.boxNo == boxNo) return draft.id
        return db.packageDao().findUnsyncedByBox(docType, boxNo)?.id
    }

    private fun dropDraftForBox(boxNo: String) {
        // For the current box, localPkgId is cleared at once, before the delete runs, so a following
        // scan or photo cannot attach to the package being deleted. Another box's revert leaves the
        // current box's slot, and its photos, in place.
        val slot = localPkgId
        if (boxNo == _state.value.curBoxNo) localPkgId = null
        viewModelScope.launch {
            val draft = slot?.let { db.packageDao().getById(it) }
            // Same choice as resolvePkgForBox, but from the slot saved before clearing; the
            // package is deleted only while DRAFT.
            val target = if (draft != null && draft.boxNo == boxNo) draft
                else db.packageDao().findUnsyncedByBox("asn", boxNo)
            if (target != null && target.status == "DRAFT") {
                BoxMediaHelper.deletePackageWithFiles(db, target.id)
            }
        }
    }

    // ---------- box media ----------

    fun addMedia(type: String, filePath: String, durationMs: Long?, fileSize: Long) {
        val s = _state.value
        // Media is bound to a box, so nothing is saved without a current box.
        if (s.curBoxNo.isBlank()) {
            _state.value = s.copy(notice = "请先扫箱唛再拍照（照片按箱级绑定）"); return
        }
        // Uses the snapshot s, so the file attaches to the box that was current at the call.
        viewModelScope.launch {
            runCatching {
                // Reuses the box's package or creates a draft, and then makes it the current slot.
                val pid = resolvePkgForBox("asn", s.curBoxNo)
                    ?: BoxMediaHelper.ensureDraftPackage(
                        db, null, "asn", s.curDocNo.ifBlank { null }, s.curBoxNo,
                        s.customerCode.ifBlank { null }, null, s.curLocation.ifBlank { null })
                localPkgId = pid
                val list = BoxMediaHelper.addMedia(db, pid, type, filePath, durationMs, fileSize)
                _state.value = _state.value.copy(
                    media = list, toast = if (type == "VIDEO") "视频已保存" else "照片已保存")
            }.onFailure { e ->
                _state.value = _state.value.copy(
                    notice = "${if (type == "VIDEO") "视频" else "照片"}未能保存（${e.javaClass.simpleName}: ${e.message ?: "无详情"}），请重拍")
            }
        }
    }

    fun removeMedia(mediaId: String) {
        viewModelScope.launch {
            // Nothing happens without a current slot.
            val pid = localPkgId ?: return@launch
            runCatching {
                val m = db.mediaDao().getById(mediaId)
                // The file is deleted in its own runCatching, so a failed file delete still
                // removes the media record.
                if (m != null) runCatching { File(m.filePath).delete() }
                val list = BoxMediaHelper.deleteMedia(db, pid, mediaId)
                _state.value = _state.value.copy(media = list, toast = "已删除")
            }
        }
    }

    // ---------- action gate / retry ----------

    // only one action in flight; the uuid is kept for a retry of the same action
    private fun runAction(uuidKey: String, block: suspend (String) -> Unit) {
        // While busy, a new action is refused with a notice instead of being queued.
        if (_state.value.busy) {
            _state.value = _state.value.copy(notice = "上一动作处理中（$uuidKey），请稍候再扫"); return
        }
        // UUID and block are stored before launch so retry() can replay them; pendingRetained
        // starts false until fail() marks a retryable code.
        val uuid = UUID.randomUUID().toString()
        pendingUuid = uuid
        pendingAction = { block(it) }
        pendingRetained = false
        _state.value = _state.value.copy(busy = true, notice = null)
        viewModelScope.launch {
            // Exceptions become a notice through actionFailed; Fail outcomes are handled inside
            // the block by fail().
            runCatching { block(uuid) }.onFailure(::actionFailed)
            // busy is cleared here only if pendingUuid still holds this UUID, covering block paths
            // that left it set.
            if (pendingUuid == uuid && _state.value.busy) {
                _state.value = _state.value.copy(busy = false)
            }
            // Pending survives only when fail() flagged a retryable code such as UNREACHABLE;
            // success or another failure clears it.
            if (!pendingRetained && pendingUuid == uuid) clearPending()
        }
    }

    fun retry() {
        // Replays the stored action with its stored UUID, and refuses while busy.
        val act = pendingAction ?: return
        if (_state.value.busy) return
        val uuid = pendingUuid ?: UUID.randomUUID().toString()
        viewModelScope.launch {
            _state.value = _state.value.copy(busy = true, notice = null)
            // Reset so only this attempt's failure decides whether the action stays retryable.
            pendingRetained = false
            runCatching { act(uuid) }.onFailure(::actionFailed)
            if (pendingUuid == uuid && _state.value.busy) _state.value = _state.value.copy(busy = false)
            if (!pendingRetained && pendingUuid == uuid) clearPending()
        }
    }

    /** An action that threw: a notice tells the user it did not go through. */
    private fun actionFailed(e: Throwable) {
        _state.value = _state.value.copy(notice = "操作失败（${e.javaClass.simpleName}: ${e.message ?: "无详情"}）")
    }

    /**
     * Tells the screen whether retry() has an action to replay.
     */
    val canRetry: Boolean get() = pendingUuid != null && pendingAction != null

    private fun clearPending() {
        // pendingRetained is left as is; runAction and retry reset it before each attempt.
        pendingUuid = null
        pendingAction = null
    }

    private fun fail(r: AsnOutcome.Fail, from: String) {
        // Maps the relay code to the user message; UNREACHABLE, BOX_HELD and unknown codes prefer
        // the relay's own message.
        val msg = when (r.code) {
            AsnCode.UNREACHABLE -> r.message ?: "中转不可达"
            AsnCode.PARAM -> asnParamMessage(r, from)
            AsnCode.BOX_NOT_FOUND -> "箱唛未同步，已触发一次下发，请稍后重扫"
            AsnCode.BATCH_NOT_FOUND -> "批次无效，请重新建批"
            AsnCode.NOT_SAME_CUSTOMER -> "箱不属于本批次客户"
            AsnCode.DOC_NOT_IN_BATCH -> "箱不在本批次入库单范围"
            AsnCode.NEED_BOX_SCAN, AsnCode.NEED_BOX_SCAN_COMMIT -> "请先扫箱唛"
            AsnCode.BOX_NO_RECORD -> "该箱无记录（可能已被删除）"
            AsnCode.BOX_HELD -> r.message ?: "该箱已被他人占用"
            AsnCode.FLUSH_FAILED -> "中转落盘失败，请重试（草稿已保留）"
            else -> r.message ?: "中转返回异常（${r.code}）"
        }
        // Only UNREACHABLE, FLUSH_FAILED and BOX_NOT_FOUND keep the action for retry(); other
        // codes clear it here.
        val retryable = r.code == AsnCode.UNREACHABLE || r.code == AsnCode.FLUSH_FAILED || r.code == AsnCode.BOX_NOT_FOUND
        pendingRetained = retryable
        if (!retryable) clearPending()
        // BATCH_NOT_FOUND sets fatalBatch, so consumeNotice() then returns to the batch list.
        val fatal = r.code == AsnCode.BATCH_NOT_FOUND
        _state.value = _state.value.copy(busy = false, notice = msg, toast = null, fatalBatch = fatal)
    }

    fun consumeNotice() {
        val s = _state.value
        // A fatal batch notice leads back to the list, which also clears the notice; any other
        // notice is just dismissed.
        if (s.fatalBatch) backToBatches()
        else _state.value = s.copy(notice = null)
    }

    /**
     * Dismisses the toast once shown.
     */
    fun consumeToast() { _state.value = _state.value.copy(toast = null) }

    /** A box row together with its doc number. */
    data class BoxRow(val docNo: String, val box: AsnBoxRow)

    /**
     * One immutable state for all three steps, so a step change and its data arrive in one copy.
     */
    data class UiState(
        val step: Step = Step.BATCH_LIST,
        val busy: Boolean = false,
        val batches: List<AsnBatch> = emptyList(),
        // create stage
        val customerCode: String = "",
        val pendingDocs: List<AsnPendingDoc> = emptyList(),
        val selectedDocs: Set<String> = emptySet(),
        val boxInput: String = "",          // 创建表单「扫箱唛建批」输入框
        // sort stage
        val batchNo: String = "",
        val docs: List<AsnDocDetail> = emptyList(),
        val locInput: String = "",
        val curBoxNo: String = "",
        val curDocNo: String = "",
        val curItems: List<AsnBoxItem> = emptyList(),
        val curBoxState: String = "none",
        val curLocation: String = "",
        val needLocation: Boolean = false,
        val recommendedLocation: String? = null,
        val heldBy: String? = null,
        val progress: AsnSpecProgress? = null,
        val lastRealSeq: Int? = null,
        val media: List<LocalMediaEntity> = emptyList(),
        val notice: String? = null,
        val toast: String? = null,
        // 批次无效时置位：消费通告后返回批次列表
        val fatalBatch: Boolean = false
    ) {
        /** All boxes across all docs, flattened with their doc_no (for the boxes column). */
        val allBoxes: List<BoxRow> get() = docs.flatMap { d -> d.boxes.map { BoxRow(d.docNo, it) } }

        /**
         * Progress counters read 0 while no progress has been received.
         */
        val display get() = progress?.display ?: 0
        val total get() = progress?.total ?: 0
        val committed get() = progress?.committed ?: 0
        val held get() = progress?.held ?: 0
    }

    /**
     * The three screens; methods move between them by copying step.
     */
    enum class Step { BATCH_LIST, CREATE, SORT }

    companion object {
        /**
         * Upper bound in milliseconds for awaitIdleForLeave.
         */
        private const val AWAIT_IDLE_TIMEOUT_MS = 8_000L
        /**
         * Paired with commit(), which sends actualItems as null.
         */
        const val SEND_ACTUAL_ITEMS_ON_SORT = false
        /**
         * Only checks the RV prefix, for scanBox's hint when the full box pattern fails.
         */
        private val BOX_NO_PREFIX_REGEX = Regex("""^RV""", RegexOption.IGNORE_CASE)
        // RV{客户段}-{YYMMDD}-{序号}-{箱序号}
        private val ASN_BOX_REGEX = Regex("""^RV[A-Z0-9]+-\d{6}-\d{4}-\d+$""", RegexOption.IGNORE_CASE)
    }
}

// keep the chosen customer; otherwise take the only customer among the pending docs
private fun customerCodeOf(current: String, docs: List<AsnPendingDoc>): String =
    if (current.isNotBlank()) current
    else docs.mapNotNull { it.customerCode }.distinct().singleOrNull() ?: ""

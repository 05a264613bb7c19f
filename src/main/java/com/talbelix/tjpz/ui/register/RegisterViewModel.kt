/*
 * Drives the package registration screen: it holds one RegisterUiState in a StateFlow, turns typed
 * or scanned input into changes to a local package and its item and media rows, and hands finished
 * packages to the sync repository and SyncWorker. Startup (initJob) loads the alert rules, removes
 * leftover drafts and loads a fresh draft, and many entry points that act on the package join
 * initJob before they read currentPkg. Tracking, SKU and location scans and completeAndOpenNew do
 * their work inside scanGate.serialized, and each reads the state inside that call rather than
 * when the input arrives. Scanning an already registered tracking number reloads that package in
 * replace mode and keeps a carrySnapshot copy, so leaving or cancelling can write the old rows
 * back, while completing drops the copy. A separate loop checks the relay channel every 60 seconds
 * and reports an anomaly when it turns bad and again when it recovers.
 */
package com.talbelix.tjpz.ui.register

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.talbelix.tjpz.BuildConfig
import com.talbelix.tjpz.TjpzApp
import com.talbelix.tjpz.data.local.BoxMediaHelper
import com.talbelix.tjpz.data.local.LocalItemEntity
import com.talbelix.tjpz.data.local.LocalMediaEntity
import com.talbelix.tjpz.data.local.LocalPackageEntity
import com.talbelix.tjpz.data.remote.ApiFactory
import com.talbelix.tjpz.data.remote.ServerApi
import com.talbelix.tjpz.domain.AlertMatcher
import com.talbelix.tjpz.domain.BatchBuilder
import com.talbelix.tjpz.domain.CompletionLocationPolicy
import com.talbelix.tjpz.domain.CustomerCandidate
import com.talbelix.tjpz.domain.CustomerMatcher
import com.talbelix.tjpz.domain.MediaUploadGuard
import com.talbelix.tjpz.domain.ReconcileLocationFillPolicy
import com.talbelix.tjpz.domain.RepeatCustomerPolicy
import com.talbelix.tjpz.domain.ScanGate
import com.talbelix.tjpz.domain.TimelineRules
import com.talbelix.tjpz.domain.TrackingRuleEngine
import com.talbelix.tjpz.sync.SyncWorker
import com.talbelix.tjpz.ui.camera.MediaIntegrity
import com.talbelix.tjpz.ui.common.SoundFx
import java.io.File
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class RegisterViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * getApplication<TjpzApp>() casts the host Application, so this view model works only when the
     * app's Application class is TjpzApp.
     */
    private val appContext = getApplication<TjpzApp>()
    /**
     * Single holder of screen state; every change goes through update { it.copy(...) }, so fields
     * that a call does not name keep their current values.
     */
    private val _state = MutableStateFlow(RegisterUiState())
    val state: StateFlow<RegisterUiState> = _state

    /**
     * Set only by captureCarrySnapshot, when a registered tracking number is scanned. Cleared by
     * completion, restore, workspace reset and confirmEmptyAndOpenNew. While it is non-null,
     * leaving or cancelling writes the package, items and media back to the copied values.
     */
    private var carrySnapshot: CarrySnapshot? = null
    /**
     * Set before completeAndOpenNew launches its coroutine and reset in its finally block. A
     * second tap during that time is dropped, and requestLeave refuses with a "please wait" toast.
     */
    private var completing = false
    /**
     * Leave callback held while the leave confirmation is shown. confirmLeave consumes it once and
     * cancelLeave drops it, so it runs at most once per request.
     */
    private var pendingLeave: (() -> Unit)? = null
    /**
     * Tracking number scanned when BatchBuilder asked for EMPTY_CONFIRM. confirmEmptyAndOpenNew
     * opens a draft with it, and dismissEmptyConfirm discards it.
     */
    private var pendingNewTracking: String? = null
    /**
     * Timer of the last transient notice; showTransientNotice cancels it so that only the newest
     * notice schedules a clear.
     */
    private var transientNoticeJob: Job? = null

    /**
     * A getter rather than a stored value, so appContext.database() is called on every access.
     */
    private val db get() = appContext.database()
    /**
     * Startup coroutine. Code that needs the initial draft joins it; once it has finished, join
     * returns at once.
     */
    private var initJob: Job? = null

    /**
     * Relay polling loop; null while polling is off.
     */
    private var connJob: Job? = null

    // 置 false 时先取消在跑的探测，之后不再启动新的。
    private var connPolling = true
    /**
     * Remembers that a bad channel was already reported, so reports go out only when the state
     * flips: bad once, then a clearing report once it recovers.
     */
    private var relayChannelBadReported = false
    /**
     * Shared by the tracking, SKU and location handlers and by completeAndOpenNew; all of them
     * wrap their work in scanGate.serialized.
     */
    private val scanGate = ScanGate()

    init {
        // Rules are stored before loadPackage runs, because loadPackage and resolveCustomerAlert
        // read alertRules to fill the scan and customer alerts of the first draft.
        initJob = viewModelScope.launch {
            // 拉取预警规则
            val rules = appContext.cacheRepository().alertRules()
            _state.update { it.copy(alertRules = rules) }
            // 清理遗留草稿：仍为 DRAFT 状态的包裹连同其文件一并删除，单个删除失败不影响其余。
            runCatching {
                // Each listed draft is re-read by id, and its status is checked again before
                // deletion. A failure while listing ends the cleanup without stopping init,
                // because of the outer runCatching.
                db.packageDao().refundDrafts().forEach { d ->
                    val p = db.packageDao().getById(d.id)
                    if (p != null && p.status == "DRAFT") runCatching { BoxMediaHelper.deletePackageWithFiles(db, d.id) }
                }
            }
            // 新建空白草稿并载入
            val pkg = appContext.syncRepository().newDraftPackage(null, null, null, null)
            loadPackage(pkg)
        }
        // Starts outside initJob, so the first connection check runs at the same time as the draft
        // setup.
        startConnMonitor()
    }

    /**
     * Setting the same value again does nothing. Turning polling on starts a new loop with an
     * immediate check, and turning it off cancels the running loop.
     */
    fun setConnPolling(enabled: Boolean) {
        if (connPolling == enabled) return
        connPolling = enabled
        if (enabled) startConnMonitor() else { connJob?.cancel(); connJob = null }
    }

    /**
     * Cancels any earlier loop first, so at most one loop runs. It checks at once and then after
     * each 60,000 ms delay, and it stops at the next round when connPolling turns false.
     */
    private fun startConnMonitor() {
        connJob?.cancel()
        if (!connPolling) return
        connJob = viewModelScope.launch {
            while (connPolling) {
                checkChannelAndReport()
                delay(60_000L)
            }
        }
    }

    // 中转可连但不能上传时上报一次“中转通道异常”；恢复后上报空内容清除。
    private suspend fun checkChannelAndReport() {
        // If checkConnections throws or returns null, this round is skipped and the reported flag
        // stays as it was.
        val st = runCatching { appContext.syncRepository().checkConnections() }.getOrNull() ?: return
        // Bad means the relay is reachable but its upload path is not. Example: relayOk=true with
        // relayUploadOk=false is bad and gets reported; a later round with relayOk=false counts as
        // not bad and sends the clearing report.
        val bad = st.relayOk && !st.relayUploadOk
        if (bad && !relayChannelBadReported) {
            relayChannelBadReported = true
            // The device model names the reporter, with "phone" as the fallback; the clearing
            // report below sends an empty text.
            appContext.syncRepository().reportChannelAnomaly(
                android.os.Build.MODEL ?: "phone", "中转上传通道异常（中转连续上传失败）")
        } else if (!bad && relayChannelBadReported) {
            relayChannelBadReported = false
            appContext.syncRepository().reportChannelAnomaly(android.os.Build.MODEL ?: "phone", "")
        }
    }

    override fun onCleared() {
        connJob?.cancel()
        super.onCleared()
    }

    /**
     * Example: code "A12" with alias "Bob" gives "A12(Bob)". A blank alias gives just "A12", and a
     * null code gives "" whatever the alias is.
     */
    private fun displayOf(code: String?, alias: String?): String =
        if (code.isNullOrBlank() || alias.isNullOrBlank()) code.orEmpty() else "$code($alias)"

    /** 从“编码(别名)”解析出编码/别名；编码为空白时两者均为 null。 */
    private fun customerPairOf(s: String?): Pair<String?, String?> {
        val (code, alias) = CustomerMatcher.parseComposite(s)
        return code.ifBlank { null } to if (code.isBlank()) null else alias
    }

    /** 取最新草稿；没有则新建一条并载入。 */
    private suspend fun ensureDraft(): LocalPackageEntity {
        val dao = db.packageDao()
        // The newest stored draft wins over creating a new one. A draft is created only when none
        // exists, and it starts with the echoed customer and location so the values on screen
        // carry over.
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
        // Returns the stored row after loading; it falls back to the latestDraft result if the row
        // is gone.
        return db.packageDao().getById(pkg.id) ?: pkg
    }

    /**
     * Waits for startup, then keeps the on-screen package object if its row still exists in the
     * database. Otherwise it falls back to ensureDraft. addMedia and the SKU and location scan
     * handlers get their package from here.
     */
    suspend fun resolveCurrentPkg(): LocalPackageEntity {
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
        // Reads the stored row rather than the passed object. copy() gives the snapshot its own
        // objects, so later in-place assignments to loaded entities (such as pkg.syncMode =
        // "replace") do not change it.
        val fresh = db.packageDao().getById(pkg.id) ?: pkg
        carrySnapshot = CarrySnapshot(
            fresh.copy(),
            db.itemDao().byPackage(pkg.id).map { it.copy() },
            db.mediaDao().byPackage(pkg.id).map { it.copy() },
        )
    }

    /** 接回携带快照：把 DB 里同 id 的包、明细、图片就地改回快照时的值（不 delete-reinsert），
     *  然后清掉快照并重新加载该包；包已不存在时清空当前包。 */
    private suspend fun restoreCarrySnapshot() {
        // Does nothing without a snapshot. The package row is edited in place field by field, so
        // fields not assigned below keep their current stored values.
        val snap = carrySnapshot ?: return
        val pid = snap.pkg.id
        val pkgDao = db.packageDao(); val itemDao = db.itemDao(); val mediaDao = db.mediaDao()
        // 单据字段改回快照值（同 id 改字段）。
        pkgDao.getById(pid)?.let { cur ->
            cur.trackingNo = snap.pkg.trackingNo; cur.customerCode = snap.pkg.customerCode
            cur.codeAlias = snap.pkg.codeAlias; cur.customerId = snap.pkg.customerId
            cur.locationCode = snap.pkg.locationCode; cur.remark = snap.pkg.remark
            cur.status = snap.pkg.status; cur.updatedAt = snap.pkg.updatedAt
            // syncMode comes back too. The snapshot is taken before trackingScanLocked sets
            // "replace", so restoring undoes replace mode in the database.
            cur.syncedAt = snap.pkg.syncedAt; cur.syncMode = snap.pkg.syncMode
            cur.docNo = snap.pkg.docNo; cur.docType = snap.pkg.docType
            cur.boxNo = snap.pkg.boxNo; cur.sizeIn = snap.pkg.sizeIn
            cur.weightLbs = snap.pkg.weightLbs
            pkgDao.upsert(cur)
        }
        // 明细：该包里快照没有的删除；其余按快照 upsert。
        val snapItemIds = snap.items.map { it.id }.toSet()
        // Item rows added after the snapshot are deleted. The upserts then bring back rows that
        // were removed and reset quantities and locations.
        itemDao.byPackage(pid).filter { it.id !in snapItemIds }.forEach { itemDao.deleteById(it.id) }
        snap.items.forEach { itemDao.upsert(it.copy()) }
        // 图片：该包里快照没有的删库 + 删磁盘文件（含回收站文件）；其余按快照 upsert，
        //   当前已标删除而快照未标删除的，先从回收站还原文件。
        val snapMediaIds = snap.media.map { it.id }.toSet()
        // Media added after the snapshot are removed completely: the file, its trash copy and the
        // row.
        mediaDao.byPackage(pid).filter { it.id !in snapMediaIds }.forEach {
            runCatching { File(it.filePath).delete() }
            BoxMediaHelper.deleteTrashFile(it.id, it.filePath)
            mediaDao.deleteById(it.id)
        }
        snap.media.forEach { m ->
            val curRow = mediaDao.getById(m.id)
            // Media that were soft-deleted after the snapshot get their file back from trash
            // before the row is upserted with pendingDelete cleared.
            if (curRow != null && curRow.pendingDelete && !m.pendingDelete) {
                BoxMediaHelper.restoreFromTrash(m)
            }
            mediaDao.upsert(m.copy())
        }
        carrySnapshot = null
        val pkg = db.packageDao().getById(pid)
        // Reload from the database so the screen shows the restored rows. If the package no longer
        // exists, the workspace is cleared.
        if (pkg == null) clearCurrentPkg() else loadPackage(pkg)
    }

    /**
     * Counts typed but unsaved tracking text as content, so a draft with only trackingInput filled
     * still asks for confirmation before it is deleted.
     */
    private fun hasContent(s: RegisterUiState): Boolean {
        val pkg = s.currentPkg ?: return false
        return (s.items.isNotEmpty() || s.media.isNotEmpty()
                || !pkg.trackingNo.isNullOrBlank() || !pkg.customerCode.isNullOrBlank()
                || !pkg.locationCode.isNullOrBlank() || s.trackingInput.isNotBlank())
    }

    /**
     * Returns early if a confirmation is already showing. Otherwise it decides after init: a
     * non-draft package asks for confirmation only when a carry snapshot exists and the
     * fingerprint differs, a draft with content asks for confirmation, and an empty draft is
     * deleted without asking.
     */
    fun requestLeave(onLeave: () -> Unit) {
        if (_state.value.leaveConfirmVisible) return
        // 完成进行中不允许离开，提示稍候。
        if (completing) { showToast("正在完成，请稍候", SoundFx.Kind.NONE); return }
        viewModelScope.launch {
            // 先等初始化协程结束再判定。
            initJob?.join()
            val s = _state.value
            val pkg = s.currentPkg
            if (pkg == null) { resetWorkspaceForLeave(); onLeave(); return@launch }
            when {
                // 非草稿单：离开不删库；有携带快照且有改动时先确认，否则重置工作台后离开。
                pkg.status != "DRAFT" -> {
                    if (carrySnapshot != null && hasChanges(s)) {
                        showLeaveConfirm(onLeave, "离开当前页将放弃本次对已上传箱的修改（恢复上传时状态）")
                    } else { resetWorkspaceForLeave(); onLeave() }
                }
                // 草稿有内容：离开需确认并删除草稿（含照片）；无内容直接删除草稿离开。
                hasContent(s) -> showLeaveConfirm(onLeave, "离开当前页将删除未完成的草稿数据（含已拍照片）")
                else -> { deleteDraftAndReset(pkg.id); onLeave() }
            }
        }
    }

    /**
     * Holds the callback and shows the dialog; confirmLeave or cancelLeave decides later.
     */
    private fun showLeaveConfirm(onLeave: () -> Unit, message: String) {
        pendingLeave = onLeave
        _state.update {
            it.copy(
                leaveConfirmVisible = true,
                leaveConfirmMessage = message,
            )
        }
    }

    /**
     * The dialog is hidden before anything else. The status is read again after init: a draft is
     * deleted with its files, and any other package is restored from the carry snapshot, with
     * restore failures ignored, before the workspace is reset and the callback runs.
     */
    fun confirmLeave() {
        if (!_state.value.leaveConfirmVisible) return
        _state.update { it.copy(leaveConfirmVisible = false) }
        val action = pendingLeave ?: return
        pendingLeave = null
        viewModelScope.launch {
            initJob?.join()
            val pkg = _state.value.currentPkg
            if (pkg != null && pkg.status == "DRAFT") {
                deleteDraftAndReset(pkg.id)
                action()
                return@launch
            }
            runCatching { restoreCarrySnapshot() }
            resetWorkspaceForLeave()
            action()
        }
    }

    fun cancelLeave() {
        pendingLeave = null
        _state.update { it.copy(leaveConfirmVisible = false) }
    }

    /**
     * The status is re-read from the database, so a package that is no longer DRAFT is left alone
     * and only the screen is reset. A failed deletion is ignored, and the reset happens in both
     * cases.
     */
    private suspend fun deleteDraftAndReset(pkgId: String) {
        val pkg = db.packageDao().getById(pkgId)
        if (pkg == null || pkg.status != "DRAFT") {
            resetWorkspaceForLeave()
            return
        }
        runCatching { BoxMediaHelper.deletePackageWithFiles(db, pkgId) }
        resetWorkspaceForLeave()
    }

    /**
     * Drops the snapshot, the pending tracking number and the leave callback along with the
     * on-screen package; it does not touch the database.
     */
    private fun resetWorkspaceForLeave() {
        carrySnapshot = null
        pendingNewTracking = null
        pendingLeave = null
        clearCurrentPkg()
    }

    /**
     * Reads all item rows, but only media not marked pendingDelete.
     */
    private suspend fun loadPackage(pkg: LocalPackageEntity) {
        val items = db.itemDao().byPackage(pkg.id)
        val media = db.mediaDao().byPackage(pkg.id).filter { !it.pendingDelete }
        _state.update {
            // 换箱时，重复箱状态与上一箱的扫描提醒随上一箱结束
            val same = it.currentPkg?.id == pkg.id
            it.copy(
                currentPkg = pkg,
                items = items,
                media = media,
                customerCode = displayOf(pkg.customerCode, pkg.codeAlias),
                locationCode = pkg.locationCode ?: "",
                trackingInput = pkg.trackingNo ?: "",
                skuInput = items.lastOrNull()?.sku ?: "",
                customerAlertMessage = resolveCustomerAlert(pkg.customerCode),
                scanAlertMessage = if (same) it.scanAlertMessage else pkg.trackingNo
                    ?.let { t -> AlertMatcher.matchTrackingNo(it.alertRules, t).firstOrNull()?.rule?.message },
                repeatMode = same && it.repeatMode,
                carriedCustomerCode = it.carriedCustomerCode.takeIf { same },
                duplicateTrackingNo = it.duplicateTrackingNo.takeIf { same },
            )
        }
    }

    /**
     * Returns the message of the first matching customer rule, or null for a blank code or no
     * match.
     */
    private fun resolveCustomerAlert(customerCode: String?): String? {
        if (customerCode.isNullOrBlank()) return null
        val hit = AlertMatcher.matchCustomerCode(_state.value.alertRules, customerCode).firstOrNull()
        return hit?.rule?.message
    }

    fun setScanTarget(target: ScanTarget) = _state.update { it.copy(scanTarget = target) }

    /**
     * Each keystroke starts its own coroutine. Text from '(' onward is dropped, so a typed
     * "A12(Bob" searches for the part before the bracket after cleaning and upper-casing.
     */
    fun setCustomerInput(v: String) {
        viewModelScope.launch {
            // 顾客行输入：括号及其后的内容不参与匹配
            val guarded = if (v.contains('(')) v.substringBefore('(') else v
            val cleaned = TrackingRuleEngine.normalizeScanned(guarded).value
                .uppercase()
            val keyword = cleaned.trim()
            // 输入清空 → 立刻收起下拉，不去查库
            val suggestions = if (keyword.isEmpty()) {
                emptyList()
            } else {
                val searched = appContext.cacheRepository().searchCustomers(keyword)
                // 命中完全等于关键字的客户代码时直接收起下拉
                if (searched.any { it.code.equals(keyword, ignoreCase = true) }) emptyList() else searched
            }
            _state.update {
                it.copy(
                    customerCode = cleaned,
                    customerSuggestions = suggestions
                )
            }
        }
    }

    /**
     * 输入框客户代码回传。
     *
     * - 无当前包裹：仅更新显示（有代码时提示）。
     * - 当前包裹且代码或别名有变化：
     *   · 重复箱模式锁定客户代码时拒绝更改；
     *   · 代码相同仅别名不同：只更新别名；
     *   · 原无代码：写入代码与别名；
     *   · 新代码为空：非 DRAFT 恢复显示原代码，DRAFT 则清空代码；
     *   · 重复箱模式：直接替换代码；
     *   · 否则校验当前包裹可完成后自动完成，并以新代码开新草稿。
     */
    fun commitCustomerInput(raw: String) {
        viewModelScope.launch {
            initJob?.join()
            val s = _state.value
            val pkg = s.currentPkg
            val parsed = CustomerMatcher.parseComposite(raw)
            var code: String = parsed.first
            var alias: String? = parsed.second
            // 无别名时按代码精确匹配客户：命中则采用规范代码及其匹配别名。
            val exact = if (alias == null && parsed.first.isNotEmpty()) appContext.cacheRepository().exactCustomer(parsed.first) else null
            if (exact != null) { exact.code?.let { code = it }; alias = alias ?: exact.matchedAlias }
            val newCode = TrackingRuleEngine.normalizeCustomerCode(code)
            // A code that fails normalization also drops the alias, so an invalid entry compares
            // as an empty code.
            if (newCode == null) alias = null
            val curCode = pkg?.customerCode
            // Nulls compare as "". Example: the package holds "A12" with no alias and the input
            // gives newCode "A12" with alias "Bob"; only the alias differs, so codeChanged is true
            // and the alias-only branch runs.
            val codeChanged = (newCode ?: "") != (curCode ?: "") || (alias ?: "") != (pkg?.codeAlias ?: "")
            val now = System.currentTimeMillis()

            _state.update {
                // The suggestions close and the customer alert is recomputed before any checks, so
                // a refused change still shows the alert for the typed code.
                it.copy(customerSuggestions = emptyList(), customerAlertMessage = resolveCustomerAlert(newCode))
            }

            if (pkg != null && codeChanged) {
                // 重复箱操作中不可更改客户代码
                if (RepeatCustomerPolicy.isCustomerCodeLocked(s.repeatMode, s.carriedCustomerCode)) {
                    showToast("重复箱操作中：客户代码以带出数据为准", SoundFx.Kind.ERROR)
                    return@launch
                }
                when {
                    // 代码不变，仅别名变化：只更新别名。
                    newCode == curCode -> {
                        pkg.codeAlias = alias
                        // updatedAt is set before saving, like the other editing branches.
                        pkg.updatedAt = now; db.packageDao().upsert(pkg)
                        _state.update {
                            it.copy(currentPkg = pkg, customerCode = "", echoCustomerCode = displayOf(newCode, alias))
                        }
                        showToast("代码映射：${displayOf(newCode, alias)}")
                        return@launch
                    }
                    // 当前包裹尚无代码：写入新代码与别名。
                    curCode.isNullOrBlank() -> {
                        pkg.customerCode = newCode; pkg.codeAlias = alias
                        db.packageDao().upsert(pkg)
                        _state.update {
                            it.copy(currentPkg = pkg, customerCode = "", echoCustomerCode = displayOf(newCode, alias))
                        }
                        showToast("客户代码：${displayOf(newCode, alias)}")
                        return@launch
                    }
                    // 新代码为空：非草稿恢复显示原代码，草稿则清空代码。
                    newCode.isNullOrBlank() -> {
                        // A non-draft package keeps its stored code; only the echo and the alert
                        // go back to the stored value.
                        if (pkg.status != "DRAFT") {
                            _state.update {
                                it.copy(echoCustomerCode = displayOf(pkg.customerCode, pkg.codeAlias),
                                    customerAlertMessage = resolveCustomerAlert(pkg.customerCode))
                            }
                            return@launch
                        }
                        pkg.customerCode = null; pkg.codeAlias = null
                        pkg.updatedAt = now; db.packageDao().upsert(pkg)
                        _state.update { it.copy(currentPkg = pkg, customerCode = "", echoCustomerCode = "") }
                        return@launch
                    }
                    // 重复箱模式：直接替换当前包裹的客户代码。
                    s.repeatMode -> {
                        pkg.customerCode = newCode; pkg.codeAlias = alias
                        pkg.updatedAt = now; db.packageDao().upsert(pkg)
                        _state.update {
                            it.copy(currentPkg = pkg, customerCode = "", echoCustomerCode = displayOf(newCode, alias))
                        }
                        showToast("客户代码：${displayOf(newCode, alias)}")
                        return@launch
                    }
                    // 换了客户：当前包裹可完成则自动完成，并以新代码开新草稿。
                    else -> {
                        // Another customer on a package that already has a code: the package is
                        // validated and completed with its stored rows, and a new draft opens with
                        // the new code and the echoed location. A failed validation only raises
                        // completeBlocked and changes nothing.
                        val items = db.itemDao().byPackage(pkg.id)
                        val media = activeMedia(pkg.id)
                        if (BatchBuilder.validateCompletable(pkg, items, media) != null) {
                            _state.update { it.copy(completeBlocked = true) }
                            return@launch
                        }
                        completePackageAndSync(pkg.id)
                        val next = appContext.syncRepository().newDraftPackage(
                            null, newCode, s.echoLocationCode.ifBlank { null }, alias
                        )
                        loadPackage(next)
                        showToast("已自动完成上一包裹")
                        return@launch
                    }
                }
            }

            // Reached when there is no package or nothing changed. It clears the input and sets
            // the echo, so an empty code also clears the echo.
            if (pkg == null && !newCode.isNullOrBlank()) {
                showToast("客户代码：${displayOf(newCode, alias)}")
            }
            _state.update { st ->
                st.copy(customerCode = "", echoCustomerCode = if (newCode.isNullOrBlank()) "" else displayOf(newCode, alias))
            }
        }
    }

    /** 清空客户补全建议列表，关闭下拉 */
    fun dismissCustomerSuggestions() {
        _state.update { it.copy(customerSuggestions = emptyList()) }
    }

    /** 选中补全候选后按其显示文本提交客户输入 */
    fun selectCustomerSuggestion(candidate: CustomerCandidate) {
        // The candidate's display text goes through the normal commit path, including the exact
        // lookup and the lock check.
        commitCustomerInput(candidate.display)
    }

    fun setLocationInput(v: String) {
        // Only updates the location text field; nothing is stored until submitLocationInput or a
        // location scan.
        viewModelScope.launch { applyLocationInput(v) }
    }

    fun setTrackingInput(v: String) {
        // An input that does not normalize shows as an empty field.
        val normalized = TrackingRuleEngine.normalize(v).orEmpty()
        _state.update { it.copy(trackingInput = normalized) }
    }

    fun setSkuInput(v: String) {
        // Locale.ROOT keeps upper-casing independent of the device language.
        _state.update { it.copy(skuInput = v.uppercase(Locale.ROOT)) }
    }

    /**
     * 统一扫码入口：先清洗，再按当前 scanTarget 分发：
     * - TRACKING：形如 SKU 的改走 SKU，否则按单号处理
     * - SKU / LOCATION / CUSTOMER：各走对应处理
     */
    fun onBarcodeScanned(raw: String) {
        // Empty cleaned text stops here with an error toast. Dirty text still goes on, with a
        // warning toast, using the cleaned value.
        val norm = TrackingRuleEngine.normalizeScanned(raw)
        val text = norm.value
        if (text.isEmpty()) {
            // 清洗后为空：提示后不改状态
            showToast("条码内容异常，请重新扫描", SoundFx.Kind.ERROR)
            return
        }
        if (norm.dirty) {
            // 含异常字符：提示重扫，但仍按清洗结果继续
            showToast("扫描结果含异常字符，请对准条码重新扫描", SoundFx.Kind.ERROR)
        }
        when (_state.value.scanTarget) {
            ScanTarget.TRACKING -> {
                // In tracking mode, SKU-shaped text is sent to the SKU handler, so a SKU scan does
                // not need a mode switch.
                if (TrackingRuleEngine.isSkuLike(text)) {
                    showToast("已识别为 SKU: $text")
                    onSkuScanned(text)
                } else {
                    onTrackingScanned(text)
                }
            }
            ScanTarget.SKU -> onSkuScanned(text)
            ScanTarget.LOCATION -> onLocationScanned(text)
            // The customer target reuses commitCustomerInput, so a scan acts like typing the code
            // and pressing enter.
            ScanTarget.CUSTOMER -> commitCustomerInput(text)
        }
    }

    /** 单号长度须在 13~40 位之间，否则报错提示并拒绝录入 */
    private fun trackingLengthGuard(v: String): Boolean {
        // Both ends are included: a 13-character value passes, and a 12-character one is refused
        // with "(12 位)" in the message, shown as a sound and a 2-second notice.
        if (v.length in 13..40) return true
        val msg = "单号长度异常（${v.length} 位），不予录入（应为 13~40 位）"
        SoundFx.playError(msg)
        showTransientNotice(msg)
        return false
    }

    /**
     * 等待初始化完成后，在 scanGate 中串行处理单号。
     */
    private fun onTrackingScanned(raw: String) {
        viewModelScope.launch {
            initJob?.join()
            // The join runs before entering the gate, so a scan made during startup waits for the
            // first draft.
            scanGate.serialized { trackingScanLocked(raw) }
        }
    }

    /**
     * Does not join initJob itself; skuScanLocked does so through resolveCurrentPkg.
     */
    fun submitSkuInput(raw: String) = onSkuScanned(raw)

    fun submitLocationInput(raw: String) {
        viewModelScope.launch {
            initJob?.join()
            val location = TrackingRuleEngine.normalizeLocationCode(raw)
            // Input that does not normalize, such as a blank field, clears the location on screen
            // and in the current package.
            if (location == null) {
                _state.update {
                    it.copy(
                        locationCode = "",
                        echoLocationCode = "",
                    )
                }
                _state.value.currentPkg?.let { pkg ->
                    pkg.locationCode = null
                    db.packageDao().upsert(pkg)
                }
                return@launch
            }
            // The raw text is passed on and locationScanLocked normalizes it again.
            onLocationScanned(raw)
        }
    }

    fun submitTrackingInput(raw: String) {
        val cleaned = TrackingRuleEngine.normalize(raw).orEmpty()
        when {
            // A blank field means the user is removing the tracking number.
            cleaned.isBlank() -> commitTrackingRemoved()
            TrackingRuleEngine.isSkuLike(cleaned) -> {
                showToast("已识别为 SKU: $cleaned")
                onSkuScanned(cleaned)
            }
            else -> onTrackingScanned(cleaned)
        }
    }

    /**
     * 清空当前包的单号：草稿包把 trackingNo 置 null 并保存；
     * 非草稿包不改动，只复位单号输入。
     */
    private fun commitTrackingRemoved() {
        viewModelScope.launch {
            val s = _state.value
            val pkg = s.currentPkg ?: return@launch
            val oldTrack = pkg.trackingNo
            // Nothing stored to remove, so only the input is cleared.
            if (oldTrack.isNullOrBlank()) {
                _state.update { it.copy(trackingInput = "") }
                return@launch
            }
            when (pkg.status) {
                "DRAFT" -> {
                    pkg.trackingNo = null
                    pkg.updatedAt = System.currentTimeMillis()
                    db.packageDao().upsert(pkg)
                    _state.update { it.copy(currentPkg = pkg, trackingInput = "", echoTrackingNo = "") }
                }
                else -> {
                    // A non-draft package keeps its number. echoTrackingNo is reset to the
                    // stored value, so the UI shows the saved number again.
                    val trackingNo = pkg.trackingNo
                    _state.update {
                        it.copy(
                            trackingInput = "",
                            echoTrackingNo = trackingNo.orEmpty(),
                        )
                    }
                }
            }
        }
    }

    private fun onSkuScanned(raw: String) {
        viewModelScope.launch {
            // No initJob join here; the handler joins through resolveCurrentPkg inside the gate.
            scanGate.serialized { skuScanLocked(raw) }
        }
    }

    private fun onLocationScanned(raw: String) {
        viewModelScope.launch {
            scanGate.serialized { locationScanLocked(raw) }
        }
    }

    /** 无客户码、无运单号、有库位码且已有明细的包视为对账流程。 */
    private fun isReconcileFlow(pkg: LocalPackageEntity?, items: List<LocalItemEntity>): Boolean =
        pkg != null &&
            pkg.customerCode.isNullOrBlank() &&
            pkg.trackingNo.isNullOrBlank() &&
            !pkg.locationCode.isNullOrBlank() &&
            items.isNotEmpty()

    /**
     * Media are passed as an empty list, so photos do not count in this check. The new draft
     * carries only the new location.
     */
    private suspend fun completeReconcileAndOpenNew(pkgId: String, newLocation: String) {
        val pkg = db.packageDao().getById(pkgId) ?: return
        val items = db.itemDao().byPackage(pkgId)
        val v = BatchBuilder.validateCompletable(pkg, items, emptyList())
        if (v != null) {
            _state.update { it.copy(completeBlocked = true) }
            return
        }
        completePackageAndSync(pkgId)
        val next = appContext.syncRepository().newDraftPackage(null, null, newLocation, null)
        loadPackage(next)
        showToast("已切换新库位：$newLocation")
    }

    /** 把库位码写入当前包并回显；switched 为真时提示已切换新库位。 */
    private suspend fun applyLocationCode(entity: LocalPackageEntity, code: String, switched: Boolean = false) {
        entity.locationCode = code
        db.packageDao().upsert(entity)
        _state.update {
            it.copy(
                items = db.itemDao().byPackage(entity.id),
                echoCustomerCode = "",
                echoLocationCode = code,
                lastScanWasLocation = true
            )
        }
        showToast(if (switched) "已切换新库位：$code" else "库位: $code")
    }

    /** 完成当前包并同步。 */
    private suspend fun completeCurrent(pkgId: String) {
        completePackageAndSync(pkgId)
    }

    /**
     * The flag is set synchronously, before launching, so a second call made before the first
     * finishes returns at once. The finally block clears it even when the package check fails.
     */
    fun completeAndOpenNew() {
        if (completing) return
        completing = true
        viewModelScope.launch {
            try {
                // 先等初始化结束，再在扫码串行门内完成并开新包。
                initJob?.join()
                scanGate.serialized {
                    // The current package is read inside the gate, after earlier scans have run.
                    val s = _state.value
                    val pkg = s.currentPkg ?: run { showToast("箱子是空的，请先登记内容", SoundFx.Kind.ERROR); return@serialized }
                    // A repeat package that is still unchanged by fingerprint is not completed
                    // again; the workspace is reset without restoring the snapshot.
                    if (s.repeatMode && !hasChanges(s)) {
                        resetWorkspaceForLeave()
                        showToast("已取消，回到空白操作页", SoundFx.Kind.NONE)
                        return@serialized
                    }
                    // Validates the on-screen lists; any non-null result blocks completion and
                    // shows the completeBlocked prompt.
                    if (BatchBuilder.validateCompletable(pkg, s.items, s.media) != null) {
                        _state.update { it.copy(completeBlocked = true) }
                        return@serialized
                    }
                    doCompleteAndOpenNew(pkg.id)
                }
            } finally {
                completing = false
            }
        }
    }

    private suspend fun doCompleteAndOpenNew(pkgId: String) {
        // 先完成本包并同步，再开新包。
        completePackageAndSync(pkgId)
        // Runs after completion, so the customer and location echoes still hold the finished
        // package's values when the next draft is created.
        openNewAfterComplete()
    }

    /** 完成后沿用上一包的客户/库位开新包；两者都为空时清空当前包。 */
    private suspend fun openNewAfterComplete() {
        val s = _state.value
        // Example: an empty echoCustomerCode with echoLocationCode "A-01" gives a new draft with
        // only location A-01; if both echoes are blank, the screen is cleared.
        val (echoCustomer, echoName) = customerPairOf(s.echoCustomerCode)
        val echoLoc = s.echoLocationCode.ifBlank { null }
        if (echoCustomer == null && echoLoc == null) {
            clearCurrentPkg()
            return
        }
        val next = appContext.syncRepository().newDraftPackage(
            null,
            echoCustomer,
            echoLoc,
            echoName
        )
        loadPackage(next)
    }

    /** 清空当前包及其回显信息。 */
    private fun clearCurrentPkg() {
        // Fields not named here, such as the text inputs, the toast and the snapshot fingerprint,
        // keep their values.
        _state.update {
            it.copy(
                currentPkg = null,
                items = emptyList(),
                media = emptyList(),
                echoCustomerCode = "",
                echoLocationCode = "",
                lastScanWasLocation = false,
                repeatMode = false,
                carriedCustomerCode = null,
                duplicateTrackingNo = null,
                scanAlertMessage = null,
                customerAlertMessage = null,
            )
        }
    }

    // ═══════════════ UI State ═══════════════

    private fun showTransientNotice(msg: String) {
        // Example: notice A at 0 s and notice B at 1 s. A's job is cancelled, and B clears at 3 s.
        // The equality check keeps a job from clearing a different message.
        transientNoticeJob?.cancel()
        transientNoticeJob = viewModelScope.launch {
            _state.update { it.copy(transientNotice = msg) }
            delay(2_000)
            _state.update { cur ->
                if (cur.transientNotice == msg) cur.copy(transientNotice = null) else cur
            }
        }
    }

    /** 外部报告当前正在操作的媒体文件损坏，瞬态提示用户重拍 */
    fun notifyMediaCorrupt() {
        showTransientNotice("媒体损坏需重拍")
    }

    /** 扫描全部 ACTIVE 媒体并 toast 提示损坏数量（不阻断流程） */
    private suspend fun notifyCorruptMedia(pkgId: String) {
        val medias = activeMedia(pkgId)
        if (medias.isEmpty()) return
        // Each path is checked through MediaIntegrity and only counted; nothing is deleted or
        // blocked, and a count of zero shows no toast.
        val n = MediaUploadGuard.corruptCount(medias) { path, isVideo ->
            MediaIntegrity.isCorrupt(path, isVideo)
        }
        if (n > 0) {
            showToast("⚠ 有 $n 个媒体文件损坏，将跳过上传，请删除后重拍", SoundFx.Kind.ERROR)
        }
    }

    // 「进入传输队列」：补齐/覆盖库位、按需清箱位、重新入队，然后提交同步
    private suspend fun completePackageAndSync(pkgId: String) {
        // Everything up to the queue call works only when the row exists. Without a row, the
        // package is still passed to completePackage and the sync is triggered.
        db.packageDao().getById(pkgId)?.let { pkg ->
            val pkgItems = db.itemDao().byPackage(pkgId)
            // 当前包且上一次扫描为库位码
            val ui = _state.value
            // lastScanWasLocation counts only when the package being completed is the one on
            // screen.
            val lastScanWasLocation = ui.currentPkg?.id == pkgId && ui.lastScanWasLocation

            // 统一裁决库位补齐 / 覆盖 / 提示
            val dec = CompletionLocationPolicy.resolve(
                hasCustomer = !pkg.customerCode.isNullOrBlank(),
                hasTracking = !pkg.trackingNo.isNullOrBlank(),
                hasMedia = activeMedia(pkgId).isNotEmpty(),
                isRepeat = pkg.syncMode == "replace",
                lastScanWasLocation = lastScanWasLocation,
                boxLocation = pkg.locationCode,
                items = pkgItems
            )
            // 库位补齐（fill 列表 / replace 列表逐条覆盖并标记）
            pkg.locationCode?.takeIf { it.isNotBlank() }?.let { loc ->
                dec.fillItemIds.forEach { db.itemDao().updateLocation(it, loc) }
                dec.replaceItemIds.forEach {
                    db.itemDao().updateLocation(it, loc)
                    db.itemDao().markLocationOverwrite(it)
                }
            }
            if (dec.showNotice) showTransientNotice("先扫库位再扫 SKU")

            // 清箱位（仅在不保留箱位时）
            if (!dec.keepBoxLocation) {
                // The box location is cleared only when the policy does not keep it, the box has
                // item rows and a location is set.
                if (pkgItems.isNotEmpty() && pkg.locationCode != null) {
                    pkg.locationCode = null; pkg.updatedAt = System.currentTimeMillis()
                    db.packageDao().upsert(pkg)
                }
            }
            // An already synced package is moved back to QUEUED, with a new timestamp, before
            // completePackage runs.
            if (pkg.status == "SYNCED") {
                pkg.status = "QUEUED"; pkg.updatedAt = System.currentTimeMillis()
                db.packageDao().upsert(pkg)
            }
        }
        val repo = appContext.syncRepository()
        repo.completePackage(pkgId)
        // Completion keeps the edits, so there is nothing left to restore.
        carrySnapshot = null
        showToast("已进入传输队列")
        // 扫描 ACTIVE 媒体，有损坏只提示不阻断
        notifyCorruptMedia(pkgId)
        SyncWorker.triggerNow(appContext)
    }

    fun discardDraft() {
        // The package is read before the init join, so during startup this sees no package and
        // only clears the screen.
        val pkg = _state.value.currentPkg
        viewModelScope.launch {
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

            // Restore errors are caught so the screen is still reset.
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
            // Only the repository call and the toast happen here; the state is not reloaded in
            // this method.
            appContext.syncRepository().revertPackage(pkg.id)
            showToast("已回退为草稿", SoundFx.Kind.NONE)
        }
    }

    fun updateItemQty(itemId: String, qty: Int) {
        viewModelScope.launch {
            val pkg = _state.value.currentPkg ?: return@launch
            // A quantity of zero or less removes the row and its media. That is why both lists are
            // refreshed afterwards.
            if (qty <= 0) {
                removeRowAndMedia(pkg.id, itemId)
            } else {
                db.itemDao().updateQty(itemId, qty)
            }
            val items = db.itemDao().byPackage(pkg.id)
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
                db.itemDao().updateQty(itemId, qty)
                // A value that does not normalize is stored as "". The overwrite mark is cleared
                // only when the stored value changes: "A-01" to "A-01" keeps it, "A-01" to "B-02"
                // clears it.
                val loc = TrackingRuleEngine.normalizeLocationCode(locationCode)
                val entity = db.itemDao().getById(itemId)
                val oldLoc = entity?.locationCode
                db.itemDao().updateLocation(itemId, loc ?: "")
                if ((loc ?: "") != (oldLoc ?: "")) {
                    db.itemDao().clearLocationOverwriteById(itemId)
                }
            }
            val items = db.itemDao().byPackage(pkg.id)
            val media = activeMedia(pkg.id)
            _state.update { it.copy(items = items, media = media) }
        }
    }

    /**
     * 删除本地容器行及其 Media，然后刷新 items 和 media。
     * DRAFT：直接删除本地文件 + 清理 Room 记录。
     * 其他状态：Media 走 SOFT_DELETED 流程。
     */
    fun removeItemRow(itemId: String) {
        viewModelScope.launch {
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
        // A missing package counts as non-draft, so its media take the soft-delete path. The media
        // list is not filtered, so rows already marked pendingDelete are handled too.
        val pkgEntity = db.packageDao().getById(pkgId)
        val isDraft = pkgEntity?.status == "DRAFT"
        val itemMedia = db.mediaDao().byPackage(pkgId)
            .filter { it.itemId == itemId }
        for (m in itemMedia) {
            if (isDraft) {
                try { File(m.filePath).delete() } catch (_: Throwable) {}
                db.mediaDao().deleteById(m.id)
            } else {
                BoxMediaHelper.softDeleteMedia(db, pkgId, m.id)
            }
        }
        db.itemDao().deleteById(itemId)
    }

    /** 插入新的 LocalMediaEntity，然后刷新 media 和 items。 */
    fun addMedia(type: String, filePath: String, durationMs: Long?, fileSize: Long, remark: String? = null) {
        viewModelScope.launch {
            val pkg = resolveCurrentPkg()
            val items = db.itemDao().byPackage(pkg.id)
            // The media row is linked to whatever TimelineRules picks from the newest item row.
            val itemId = TimelineRules.resolveCaptureTarget(items.lastOrNull())
            // The sequence number comes from the item table's maximum. Example: items up to seq 4
            // give this media seq 5, and a SKU scanned next gets seq 6 from the same counter.
            val mSeq = (db.itemDao().maxSeq(pkg.id) ?: 0) + 1
            val capturedAt = System.currentTimeMillis()
            val media = LocalMediaEntity(
                id = UUID.randomUUID().toString(), packageId = pkg.id, itemId = itemId,
                type = type, filePath = filePath, remark = remark,
                takenAt = capturedAt, durationMs = durationMs, fileSize = fileSize,
                synced = false, syncedAt = null,
                seq = mSeq,
            )
            db.mediaDao().upsert(media)
            val freshMedia = activeMedia(pkg.id)
            val freshItems = db.itemDao().byPackage(pkg.id)
            _state.update { it.copy(media = freshMedia, items = freshItems) }
        }
    }

    fun updateMediaRemark(mediaId: String, remark: String) {
        // The screen updates first. The database write follows in its own coroutine, and it runs
        // even when the media row is not on screen.
        _state.update { st ->
            if (st.media.none { it.id == mediaId }) {
                st
            } else {
                st.copy(media = st.media.map { if (it.id == mediaId) it.copy(remark = remark) else it })
            }
        }
        viewModelScope.launch {
            val m = db.mediaDao().getById(mediaId) ?: return@launch
            m.remark = remark
            db.mediaDao().upsert(m)
        }
    }

    fun removeMedia(mediaId: String) {
        viewModelScope.launch {
            val pkg = _state.value.currentPkg ?: return@launch
            val m = db.mediaDao().getById(mediaId) ?: return@launch
            // A package is treated as a draft only when its status is exactly DRAFT; only then are
            // the file and the row removed.
            if (pkg.status != "DRAFT") {
                // Saved packages keep the record and only mark it deleted
                BoxMediaHelper.softDeleteMedia(db, pkg.id, mediaId)
            } else {
                runCatching { File(m.filePath).delete() }
                db.mediaDao().deleteById(mediaId)
            }
            _state.update { it.copy(media = activeMedia(pkg.id)) }
        }
    }

    fun overwriteConfirm() {
        // Keeps repeat mode and the loaded package; it only hides the duplicate warning.
        _state.update { it.copy(overwriteDialog = null) }
    }

    fun overwriteCancel() {
        // Writes the registered package back to its snapshot values and leaves an empty workspace.
        viewModelScope.launch {
            _state.update { it.copy(overwriteDialog = null) }
            runCatching { restoreCarrySnapshot() }
            resetWorkspaceForLeave()
            showToast("已取消，回到空白操作页", SoundFx.Kind.NONE)
        }
    }

    fun confirmEmptyAndOpenNew() {
        viewModelScope.launch {
            val oldPkg = _state.value.currentPkg

            // Read and cleared at once, so each pending number is used once.
            val tn = pendingNewTracking.orEmpty()
            pendingNewTracking = null

            // 从标签串解析客户信息
            val (customerCode, customerName) = customerPairOf(_state.value.echoCustomerCode)
            // 空包承接的是刚从旧包裹带出的当前库位
            val carryLocation = _state.value.echoLocationCode.ifBlank { null }

            // 关闭确认弹窗
            _state.update { it.copy(emptyConfirmDialog = false) }

            // Nothing to carry forward: an old draft is deleted, an old non-draft package is left
            // as it is, and the screen is reset.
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
            // The package id is captured before the request. A result is applied only if the same
            // package is still on screen in repeat mode, so a slow reply for an earlier box is
            // ignored.
            val targetPkgId = _state.value.currentPkg?.id
            val base = appContext.prefs().getServerBase(BuildConfig.DEFAULT_SERVER_BASE)
            val api = ApiFactory.serverRetrofit(base, ApiFactory.authInterceptor())
                .create(ServerApi::class.java)
            // A failed call, a non-zero code or missing data ends silently.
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
        // The package part holds the tracking number, customer code, location and remark; a
        // missing package gives "p:".
        val pkgPart = pkg?.let { "p:${it.trackingNo ?: ""}:${it.customerCode ?: ""}:${it.locationCode ?: ""}:${it.remark ?: ""}" } ?: "p:"
        return (itemPart + mediaPart + pkgPart).sorted().joinToString("|")
    }

    private suspend fun hasChanges(s: RegisterUiState): Boolean {
        val pkg = s.currentPkg ?: return false
        // Compares with the fingerprint stored in the state when the duplicate package was loaded.
        return buildSnapshot(pkg.id) != s.snapshot
    }

    /** 关闭「不能完成」提示，返回补充数据。 */
    fun dismissCompleteBlocked() = _state.update { it.copy(completeBlocked = false) }

    fun dismissEmptyConfirm() {
        viewModelScope.launch {
            // The scanned number is dropped; the current package stays as it is.
            pendingNewTracking = null
            _state.update {
                it.copy(
                    emptyConfirmDialog = false,
                )
            }
        }
    }

    /** Cancel the repeat-asking phase: restore the carry snapshot and reset the workspace. */
    fun cancelRepeatChanges() {
        _state.update {
            it.copy(
                overwriteDialog = null,
            )
        }
        viewModelScope.launch {
            // Restore failures are ignored so the reset and the toast still happen.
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
        // There is one toast slot, so a later call replaces an unshown message until clearToast
        // resets it.
        _state.update { it.copy(toast = msg, toastKind = kind) }
    }

    fun clearToast() {
        _state.update { it.copy(toast = null, toastKind = SoundFx.Kind.NONE) }
    }

    /**
     * Holds the copies made by captureCarrySnapshot; restoreCarrySnapshot writes them back by id.
     */
    private data class CarrySnapshot(
        val pkg: LocalPackageEntity,
        val items: List<LocalItemEntity>,
        val media: List<LocalMediaEntity>,
    )

    /** 单号扫描（在 scanGate 内串行执行）。 */
    private suspend fun trackingScanLocked(raw: String) {
        /**
         * The checks run in this order: normalize, length, alert, same number, repeat-mode block,
         * registry lookup. The first three can stop the scan before the database is read.
         */
        val trackingNo = TrackingRuleEngine.normalize(raw) ?: run {
            showToast("条码不完整，请重新扫描", SoundFx.Kind.ERROR); return
        }
        if (!trackingLengthGuard(trackingNo)) return
        val s = _state.value
        // 命中预警规则时提示，继续原流程。
        AlertMatcher.matchTrackingNo(s.alertRules, trackingNo).takeIf { it.isNotEmpty() }?.let { hits ->
            _state.update { it.copy(scanAlertMessage = hits.first().rule.message) }
        }
        // 当前包裹已是该单号：提示继续扫 SKU/拍照
        s.currentPkg?.let { cur ->
            if (cur.trackingNo == trackingNo) { showToast("该单号已在当前箱，请继续扫 SKU/拍照", SoundFx.Kind.ERROR); return }
        }
        /**
         * While a duplicate is open, new tracking numbers are refused until it is completed or
         * cancelled.
         */
        if (s.repeatMode) {
            showToast("重复箱操作中：请先完成当前箱，再扫新单号", SoundFx.Kind.ERROR); return
        }
        // 查询是否为已登记的重复箱号
        val dup = db.packageDao().findRegisteredByTrackingNo(trackingNo)
        /**
         * Unregistered number. Auto-completion is considered only when the current package already
         * has its own tracking number.
         */
        if (dup == null) {
            // 扫新单号：按判定自动完成当前包裹
            s.currentPkg?.let { cur ->
                if (cur.trackingNo.isNullOrBlank()) return@let
                when (BatchBuilder.canAutoComplete(cur, s.items, s.media)) {
                    // After auto-completion, s still holds the old package with its tracking
                    // number, so the binding block below is skipped and a new draft is created.
                    BatchBuilder.AutoCompleteDecision.AUTO_COMPLETE -> completeCurrent(cur.id)
                    BatchBuilder.AutoCompleteDecision.EMPTY_CONFIRM -> {
                        // 需要二次确认：记下新单号并弹出确认框
                        pendingNewTracking = trackingNo
                        _state.update { it.copy(emptyConfirmDialog = true) }
                        return
                    }
                    // Nothing is completed. Because the current package already has a number, it
                    // is left as it is and a new draft replaces it on screen.
                    BatchBuilder.AutoCompleteDecision.NO_PACKAGE -> {}
                }
            }
            // 当前包裹尚无单号：直接绑定本单号
            s.currentPkg?.let { cur ->
                if (cur.trackingNo.isNullOrBlank()) {
                    // 保留扫描位置后的状态
                    val keepLocationCorrection = _state.value.lastScanWasLocation
                    cur.trackingNo = trackingNo
                    cur.updatedAt = System.currentTimeMillis()
                    db.packageDao().upsert(cur)
                    loadPackage(cur)
                    if (keepLocationCorrection) {
                        _state.update { it.copy(lastScanWasLocation = true) }
                    }
                    showToast("新包裹: $trackingNo"); return
                }
            }
            // The second value from customerPairOf is passed in the fourth position, as at the
            // other newDraftPackage calls. The location echo is used only when it is non-blank.
            val (cc, loc) = customerPairOf(_state.value.echoCustomerCode)
            val pkg = appContext.syncRepository().newDraftPackage(trackingNo, cc, _state.value.echoLocationCode.takeIf { it.isNotBlank() }, loc)
            loadPackage(pkg); showToast("新包裹: $trackingNo"); return
        }
        // 重复箱号（已登记的旧包裹）
        // 1) 当前包裹可自动完成时先完成
        s.currentPkg?.let { cur ->
            if (!cur.trackingNo.isNullOrBlank() &&
                BatchBuilder.canAutoComplete(cur, s.items, s.media) ==
                BatchBuilder.AutoCompleteDecision.AUTO_COMPLETE) {
                completeCurrent(cur.id)
            }
        }
        // 2) 记录重复包裹的带出快照
        captureCarrySnapshot(dup)
        // 3) 标记 replace 模式并重新加载该包裹
        dup.syncMode = "replace"
        db.packageDao().upsert(dup)
        loadPackage(dup)
        /**
         * Set after loadPackage, because loading a different package resets repeatMode and
         * carriedCustomerCode.
         */
        _state.update {
            it.copy(
                repeatMode = true,
                overwriteDialog = "重复箱号！已带出数据，取消点完成，继续请核对，谨慎操作",
                carriedCustomerCode = dup.customerCode,
            )
        }
        /**
         * Baseline fingerprint taken right after loading; hasChanges compares against it for the
         * leave and complete decisions.
         */
        _state.update { it.copy(snapshot = buildSnapshot(dup.id)) }
        showToast("重复箱号！已带出数据")
        // 4) 使用原始单号检查单号状态
        checkTrackingStatus(trackingNo)
    }

    /**
     * 把扫描到的 SKU 原值写入本机时间轴。
     *
     * 规则：
     * - 处理前先问提醒：命中 SKU 规则就把 message 设进 scanAlertMessage。
     * - 由 TimelineRules 在当前定位（若有）下挑选要累加的条目；找不到可累加的条目才新建一条。
     *
     * 注意：这里不校验定位必填。
     */
    private suspend fun skuScanLocked(raw: String) {
        val pkg = resolveCurrentPkg()
        val normalized = TrackingRuleEngine.normalizeScanned(raw).value.uppercase()
        // An empty scan is ignored without a toast.
        if (normalized.isEmpty()) return

        // SKU 提醒命中 → scanAlertMessage 显示
        val hits = AlertMatcher.matchSku(_state.value.alertRules, normalized)
        if (hits.isNotEmpty()) {
            _state.update { it.copy(scanAlertMessage = hits.first().rule.message) }
        }

        val activeLoc = pkg.locationCode?.takeIf { it.isNotBlank() }

        val items = db.itemDao().byPackage(pkg.id)
        // activeLoc is null for a blank location, so the pick runs without a location.
        val match = TimelineRules.pickAccumulateTarget(items, normalized, activeLoc)

        if (match == null) {
            val maxSeq = db.itemDao().maxSeq(pkg.id) ?: 0
            db.itemDao().upsert(
                LocalItemEntity(
                    id = UUID.randomUUID().toString(),
                    packageId = pkg.id,
                    sku = normalized,
                    qty = 1,
                    seq = maxSeq + 1,
                    remark = null,
                    locationCode = activeLoc,
                ),
            )
        } else {
            val nextSeq = (db.itemDao().maxSeq(pkg.id) ?: 0) + 1
            // The matched row also moves to the newest sequence. Example: A at seq 1 and B at seq
            // 2; scanning A again makes A qty 2 with seq 3.
            db.itemDao().updateQtyAndSeq(match.id, match.qty + 1, nextSeq)
        }

        val updated = db.itemDao().byPackage(pkg.id)
        _state.update {
            // Clears the location text field and shows the scanned SKU in the SKU field.
            it.copy(items = updated, locationCode = "", skuInput = normalized)
        }
        showToast(if (activeLoc != null) "SKU: $normalized @ $activeLoc" else "SKU: $normalized")
    }

    /** 写入/覆盖内部位置码（在 scanGate 内串行执行）。 */
    private suspend fun locationScanLocked(raw: String) { // 写入/覆盖内部位置码
        val pkg = resolveCurrentPkg()
        // A code that does not normalize is ignored without feedback.
        val locationCode = TrackingRuleEngine.normalizeLocationCode(raw) ?: return
        val currentItems = db.itemDao().byPackage(pkg.id)
        val oldLocationCode = pkg.locationCode.takeUnless { it.isNullOrBlank() }
        val shouldCompleteFlow = CompletionLocationPolicy.shouldTriggerOnLocationChange(
            oldLocationCode,
            locationCode,
            isReconcileFlow(pkg, currentItems),
        )
        // The policy decided that the change ends a reconcile box; that box is completed and a new
        // draft with the new location replaces it, and nothing is written to the old box.
        if (shouldCompleteFlow) {
            completeReconcileAndOpenNew(pkg.id, locationCode)
            return
        }
        val media = activeMedia(pkg.id)
        // No customer, no tracking number, item rows present and no active media; this flag is
        // passed to ReconcileLocationFillPolicy.
        val isOrphanPackage = pkg.customerCode.isNullOrBlank() && pkg.trackingNo.isNullOrBlank() && currentItems.isNotEmpty() && media.isEmpty()
        val locationFillTargetIds = ReconcileLocationFillPolicy.fillTargets(isOrphanPackage, oldLocationCode, locationCode, currentItems)
        if (locationFillTargetIds.isNotEmpty()) {
            locationFillTargetIds.forEach { itemId -> db.itemDao().updateLocation(itemId, locationCode) } // copy the scanned code onto each target item
        }
        // switched is true only when an earlier location existed and differs. Example: A-01 to
        // B-02 says switched; none to B-02 shows a plain location toast.
        applyLocationCode(pkg, locationCode, oldLocationCode != null && oldLocationCode != locationCode)
        if (locationFillTargetIds.isNotEmpty()) {
            _state.update { it.copy(items = db.itemDao().byPackage(pkg.id)) }
        }

    }

    // 仓位行输入：规范化扫描内容后转大写写回状态
    private fun applyLocationInput(v: String) {
        // Only the text field changes; nothing is stored here.
        val normalized = TrackingRuleEngine.normalizeScanned(v)
        val cleaned = normalized.value.uppercase()
        _state.update { it.copy(locationCode = cleaned) }
    }
}

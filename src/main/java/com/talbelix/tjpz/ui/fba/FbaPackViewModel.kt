/*
 * Runs an FBA box-packing session. Every handler replaces one UiState in a StateFlow by copying
 * it, and it checks the document number, box number, size, weight and SKU rows before accepting
 * them. A scanned box is compared with the per-document box base kept in app prefs. If refused, it
 * waits in staleBoxNo; otherwise a local DRAFT package is reused or created and its media loaded.
 * complete() saves the box, and copyBoxes() also saves each planned following box, as QUEUED
 * packages with item rows; both then move the base forward and clear the box fields but keep the
 * document. localPkgId ties these coroutines to the current draft package.
 */
package com.talbelix.tjpz.ui.fba

import android.app.Application
import android.os.Build
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.talbelix.tjpz.TjpzApp
import com.talbelix.tjpz.data.local.AppDatabase
import com.talbelix.tjpz.data.local.BoxMediaHelper
import com.talbelix.tjpz.data.local.LocalItemEntity
import com.talbelix.tjpz.data.local.LocalMediaEntity
import com.talbelix.tjpz.domain.FbaBoxNo
import com.talbelix.tjpz.sync.SyncWorker
import java.io.File
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class FbaPackViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * One SKU line. appendSku keeps SKUs unique by raising qty, and upsertItems saves only rows
     * with qty above 0.
     */
    data class ItemRow(val sku: String, val qty: Int)

    /**
     * Immutable screen snapshot. busy is true while a save coroutine runs, and awaitIdle polls it.
     */
    data class UiState(
        val busy: Boolean = false,
        val docInput: String = "",
        val docNo: String = "",
        val customerCode: String = "",
        val boxInput: String = "",
        val boxNo: String = "",
        val sizeInput: String = "",
        val weightInput: String = "",
        val skuInput: String = "",
        val endBoxNo: String = "",
        /** 本会话已装箱（不含当前箱）。 */
        val doneCount: Int = 0,
        val items: List<ItemRow> = emptyList(),
        val media: List<LocalMediaEntity> = emptyList(),
        val notice: String? = null,
        val toast: String? = null,
        /** 新扫箱号不晚于已保存箱号根时记录在此，待用户确认清除。 */
        val staleBoxNo: String? = null,
        /** 上次保存过的箱号根。 */
        val boxBase: String? = null,
    ) {
        val hasDoc get() = docNo.isNotBlank()
        val hasBox get() = boxNo.isNotBlank()
        /**
         * Sums every row, with zero-quantity rows adding 0. For example, rows A×2 and B×0 give 2
         * while items.size is still 2.
         */
        val totalQty get() = items.sumOf { it.qty }
        /**
         * A list whose rows are all at 0 still counts as non-empty here.
         */
        val canComplete get() = hasDoc && hasBox && items.isNotEmpty()
    }

    /**
     * Every handler reads _state.value, copies it and writes it back. Launched blocks copy from
     * the fresh value after suspending, so edits made meanwhile survive.
     */
    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state

    val deviceName: String = Build.MODEL ?: "phone"

    /**
     * This is a getter, so AppDatabase.get is called on every use rather than the reference being
     * cached here.
     */
    private val db get() = AppDatabase.get(getApplication())
    /**
     * Throws ClassCastException unless the Application is a TjpzApp.
     */
    private fun prefs() = (getApplication<Application>() as TjpzApp).prefs()

    /**
     * Both wrappers return a notice text for bad input and null for valid or blank input.
     */
    fun validateSize(v: String): String? = validateSizeInternal(v)
    fun validateWeight(v: String): String? = validateWeightInternal(v)

    companion object {
        // awaitIdle checks busy every 100 ms, so this allows about 80 checks before leaving goes
        // ahead anyway.
        private const val AWAIT_IDLE_TIMEOUT_MS = 8000L
        // Compared with >, so exactly 2000 Lbs passes and 2000.01 is refused.
        private const val WEIGHT_MAX = 2000.0
        // SIZE_REGEX allows up to 999.99 per segment, so a value such as 999.5 passes the pattern
        // but is refused against this limit.
        private const val SIZE_SEG_MAX = 999.0 // 长/宽/高每段上限（英寸）
        // FBA 单号：FD-{客户段，字母开头 4–6 位}-{YYMMDD}-{4 位序号}
        private val FBA_DOC_REGEX = Regex("^FD-[A-Z][A-Z0-9]{3,5}-\\d{6}-\\d{4}$", RegexOption.IGNORE_CASE)
        // 尺寸：长-宽-高，每段最多 3 位整数、至多 2 位小数
        private val SIZE_REGEX = Regex("^\\d{1,3}(?:\\.\\d{1,2})?-\\d{1,3}(?:\\.\\d{1,2})?-\\d{1,3}(?:\\.\\d{1,2})?$")
    }

    /** 当前箱本地草稿包 id：扫箱号/加照片时建立，落库或放弃后清空。 */
    private var localPkgId: String? = null

    fun setDocInput(v: String) { _state.value = _state.value.copy(docInput = v) }
    fun setBoxInput(v: String) { _state.value = _state.value.copy(boxInput = v) }
    fun setSizeInput(v: String) { _state.value = _state.value.copy(sizeInput = v) }
    /**
     * Only weight input is filtered while typing. "12,5 lb" becomes "125", and repeated dots such
     * as "1.2.3" survive until validateWeightInternal rejects them.
     */
    fun setWeightInput(v: String) {
        _state.value = _state.value.copy(weightInput = v.filter { it.isDigit() || it == '.' })
    }
    fun setSkuInput(v: String) { _state.value = _state.value.copy(skuInput = v) }

    /**
     * A valid number replaces docNo and customerCode but leaves the current box, items and media
     * as they are.
     */
    fun commitDocNo(code: String) {
        val v = code.trim().uppercase()
        if (v.isEmpty()) return
        if (!FBA_DOC_REGEX.matches(v)) {
            _state.value = _state.value.copy(
                notice = "FBA 单号格式无效：应为 FD-客户段-YYMMDD-序号，如 FD-A448-260911-0001",
            )
            return
        }
        // The regex guarantees four dash-separated parts, so index 1 is always the customer
        // segment, for example A448.
        val cust = v.split("-").getOrNull(1) ?: ""
        _state.value = _state.value.copy(
            docInput = v, docNo = v, customerCode = cust,
            notice = null,
            toast = "FBA 单 $v（客户段 $cust）",
        )
    }

    /**
     * 扫箱号：与已保存箱号根比较，不晚于根时待用户确认；否则建立或复用本箱本地草稿并加载照片。
     */
    fun commitBoxNo(code: String) {
        val v = code.trim().uppercase()
        if (v.isEmpty()) return
        val s = _state.value
        // A box is only accepted under a document, because the box base lookup is keyed by docNo.
        if (!s.hasDoc) {
            _state.value = s.copy(notice = "请先扫描 FBA 单号")
            return
        }
        // 清空箱号输入框并切换到新箱号。
        _state.value = s.copy(boxInput = "", boxNo = v, notice = null, toast = "箱号 $v")
        // The prefs lookup and draft setup run later, so boxNo is visible first and may then be
        // rolled back to blank.
        viewModelScope.launch {
            // Uses the document from the snapshot s taken before launch.
            val base = prefs().getFbaBoxBase(s.docNo)
            // When FbaBoxNo.atOrBelow is true, the box is withdrawn and held in staleBoxNo with
            // its base until dismissStaleBox runs. No draft is created for it.
            if (FbaBoxNo.atOrBelow(v, base)) {
                _state.value = _state.value.copy(
                    boxInput = "", boxNo = "",
                    toast = null, staleBoxNo = v, boxBase = base,
                )
                return@launch
            }
            // Records the base in state even when the box is accepted.
            _state.value = _state.value.copy(boxBase = base)
            // Any failure is swallowed, leaving localPkgId and media as they were.
            runCatching {
                // 复用本箱已有的未同步草稿。
                val existing = resolvePkgForBox("fba", v)
                // The found id, or null, goes to ensureDraftPackage, and whatever id it returns
                // becomes the current draft slot.
                val pid = BoxMediaHelper.ensureDraftPackage(
                    db, existing, "fba", _state.value.docNo.ifBlank { null }, v,
                    _state.value.customerCode.ifBlank { null }, null, null,
                )
                localPkgId = pid
                // 加载本箱已有照片。
                // Listed before the state is read, so what changed while the list loaded is kept.
                val media = BoxMediaHelper.listMedia(db, pid)
                _state.value = _state.value.copy(media = media)
            }
        }
    }

    /**
     * Follows a stale scan. By then boxNo is already blank, so dropLocalDraft can only delete a
     * package held in localPkgId. doneCount and boxBase are kept.
     */
    fun dismissStaleBox() {
        val s = _state.value
        // 清当前本地未保存草稿并清空箱字段，单号保留。
        dropLocalDraft(s.boxNo)
        _state.value = s.copy(
            docInput = s.docNo, boxInput = "", boxNo = "",
            sizeInput = "", weightInput = "", skuInput = "",
            endBoxNo = "", items = emptyList(), media = emptyList(),
            notice = null, toast = "已清除本次箱号", staleBoxNo = null,
        )
    }

    fun commitSize(code: String) {
        // 尺寸“长-宽-高”：× / * / X / x 归一为连字符后校验。
        val v = code.trim()
            .replace('×', '-').replace('*', '-').replace('X', '-').replace('x', '-')
        // After normalisation, "12x10X8" and "12*10×8" both read "12-10-8". Inner spaces are not
        // removed and fail SIZE_REGEX.
        if (v.isEmpty()) return
        // On error only the notice changes, so the previous sizeInput is kept.
        validateSizeInternal(v)?.let { _state.value = _state.value.copy(notice = it); return }
        _state.value = _state.value.copy(sizeInput = v, notice = null, toast = "尺寸 $v in")
    }

    fun commitWeight(code: String) {
        // 重量（Lbs）：校验后按两位小数写入。
        val v = code.trim()
        if (v.isEmpty()) return
        validateWeightInternal(v)?.let { _state.value = _state.value.copy(notice = it); return }
        // Stored with two decimals and a dot, so "3" becomes "3.00" and "12.5" becomes "12.50".
        _state.value = _state.value.copy(weightInput = normalizeWeight(v), notice = null, toast = "重量 ${normalizeWeight(v)} Lbs")
    }

    fun appendSku(code: String) {
        // SKU 去空格转大写；已存在则数量加 1。
        val sku = code.trim().uppercase()
        if (sku.isEmpty()) return
        // SKUs belong to a box, so scans made before a box is set are refused.
        if (!_state.value.hasBox) { _state.value = _state.value.copy(notice = "请先扫箱号"); return }
        val s = _state.value
        // Matching uses the uppercased SKU. A row that removeItem set to 0 is found here and goes
        // back to 1.
        val idx = s.items.indexOfFirst { it.sku == sku }
        val newItems = s.items.toMutableList().also {
            if (idx >= 0) it[idx] = it[idx].copy(qty = it[idx].qty + 1)
            else it.add(ItemRow(sku, 1))
        }
        _state.value = s.copy(skuInput = "", items = newItems, notice = null, toast = "已加入 $sku")
    }

    fun editItemQty(index: Int, qty: Int) {
        val s = _state.value
        // An index outside the list is ignored. qty is not bounded, and any value at or below 0
        // drops the row when upsertItems saves it.
        if (index !in s.items.indices) return
        val newItems = s.items.toMutableList().also { it[index] = it[index].copy(qty = qty) }
        _state.value = s.copy(items = newItems)
    }

    /** 数量改为 0 视为删除行。 */
    fun removeItem(index: Int) = editItemQty(index, 0)

    /**
     * 登记结束箱号：须与当前箱号前缀一致、序号不早于当前箱。
     */
    fun setEndBoxNo(input: String) {
        val s = _state.value
        if (!s.hasBox) { _state.value = s.copy(notice = "请先扫箱号"); return }
        val ends = input.trim().uppercase()
        if (ends.isEmpty()) {
            _state.value = s.copy(notice = "请输入结束箱号（如 NYBO-0021）")
            return
        }
        // FbaBoxNo.split gives a prefix and a serial. A null on either side ends with a notice and
        // leaves endBoxNo unchanged.
        val cur = FbaBoxNo.split(s.boxNo) ?: run {
            _state.value = s.copy(notice = "当前箱号 ${s.boxNo} 无法解析序号（应形如 NYBO-0004）")
            return
        }
        val end = FbaBoxNo.split(ends) ?: run {
            _state.value = s.copy(notice = "结束箱号无法解析序号（应形如 NYBO-0021）")
            return
        }
        if (cur.first.uppercase() != end.first.uppercase()) {
            _state.value = s.copy(notice = "结束箱号前缀须与当前箱号一致（${cur.first}）")
            return
        }
        // Only an earlier serial fails. An end equal to the current box is accepted, and on save
        // it marks this box itself as the end box.
        if (end.second < cur.second) {
            _state.value = s.copy(notice = "结束箱号不得早于当前箱号（${s.boxNo}）")
            return
        }
        // Stored uppercased like boxNo, so the plain equality tests in complete, persistLocal and
        // persistCopy compare like with like.
        _state.value = s.copy(endBoxNo = ends, notice = null, toast = "结束箱号 $ends")
    }

    /**
     * 复制：保存当前箱，并按号段计划生成后续各箱（尺寸、重量、SKU 同当前箱，不含照片），
     * 末箱记为已保存箱号根。
     */
    fun copyBoxes() {
        val s = _state.value
        if (!s.hasDoc) { _state.value = s.copy(notice = "请先扫描 FBA 单号"); return }
        if (!s.hasBox) { _state.value = s.copy(notice = "请先扫描箱号"); return }
        // The range end is required here, unlike in complete, where it is optional.
        if (s.endBoxNo.isBlank()) { _state.value = s.copy(notice = "请先在长按菜单「添加结束箱号」登记号段终点"); return }
        // Blank size or weight passes validation and is saved as null.
        validateSizeInternal(s.sizeInput)?.let { _state.value = s.copy(notice = it); return }
        validateWeightInternal(s.weightInput)?.let { _state.value = s.copy(notice = it); return }
        // Needs at least one row above 0, because upsertItems drops zero rows.
        if (s.items.none { it.qty > 0 }) { _state.value = s.copy(notice = "箱内 SKU 为空，无法复制"); return }

        viewModelScope.launch {
            _state.value = _state.value.copy(busy = true, notice = null)
            // A prefs failure becomes a null base for FbaBoxNo.plan.
            val base = runCatching { prefs().getFbaBoxBase(s.docNo) }.getOrNull()
            val plan = FbaBoxNo.plan(s.boxNo, s.endBoxNo, base)
            // A planning error leaves every box field as it was, so the user can correct the
            // range.
            if (plan is FbaBoxNo.PlanResult.Err) {
                _state.value = _state.value.copy(busy = false, notice = plan.message)
                return@launch
            }
            plan as FbaBoxNo.PlanResult.Ok
            // persistCopy works from the snapshot s taken before launch, so fields edited while
            // busy are not saved and are cleared below.
            runCatching { persistCopy(s, plan) }
                .onFailure {
                    _state.value = _state.value.copy(busy = false, notice = "复制失败：本地落库异常，请重试")
                    return@launch
                }
            // For example, fromSerial 4 and toSerial 21 give new boxes with serials 5 to 21, the
            // same range persistCopy loops over. doneCount then rises by plan.count plus one for
            // the current box.
            val firstNew = FbaBoxNo.format(plan.prefix, plan.fromSerial + 1, plan.width)
            val lastNew = FbaBoxNo.format(plan.prefix, plan.toSerial, plan.width)
            // A failed prefs write is ignored, and the state below still shows lastNew as the
            // base.
            runCatching { prefs().setFbaBoxBase(s.docNo, lastNew) }
            // 保存根前移到末箱；清空箱字段，单号保留。
            _state.value = _state.value.copy(
                busy = false,
                docInput = s.docNo, boxInput = "", boxNo = "",
                sizeInput = "", weightInput = "", skuInput = "",
                endBoxNo = "",
                doneCount = s.doneCount + plan.count + 1,
                items = emptyList(), media = emptyList(),
                notice = null,
                toast = "已复制 ${plan.count} 箱（$firstNew ~ $lastNew），末箱标记结束箱号；单号保留",
                boxBase = lastNew,
            )
        }
    }

    /** 完成当前箱：本地落库并触发同步，单号保留。 */
    fun complete() {
        val s = _state.value
        if (!s.hasDoc) { _state.value = s.copy(notice = "请先扫描 FBA 单号"); return }
        if (!s.hasBox) { _state.value = s.copy(notice = "请先扫描箱号"); return }
        validateSizeInternal(s.sizeInput)?.let { _state.value = s.copy(notice = it); return }
        validateWeightInternal(s.weightInput)?.let { _state.value = s.copy(notice = it); return }
        // Only emptiness is checked, so a list of zero-quantity rows passes and is saved with no
        // item rows.
        if (s.items.isEmpty()) { _state.value = s.copy(notice = "箱内 SKU 为空，请先扫描 SKU"); return }
        viewModelScope.launch {
            _state.value = _state.value.copy(busy = true, notice = null)
            // Persists the snapshot s. On failure the box stays on screen with busy cleared so it
            // can be retried.
            runCatching { persistLocal(s) }
                .onFailure {
                    _state.value = _state.value.copy(busy = false, notice = "本地落库失败，请重试")
                    return@launch
                }
            // Decided from the same snapshot, so it matches the remark persistLocal wrote.
            val endIsThis = s.endBoxNo.isNotBlank() && s.endBoxNo == s.boxNo
            // Sync is triggered only after the package has been written as QUEUED.
            SyncWorker.triggerNow(getApplication())
            // The base becomes this box, which FbaBoxNo.atOrBelow compares later scans of this
            // document against. For example, with doneCount 2 and rows A×4 and B×6, the toast
            // reads 第 3 箱已装箱（2 行 / 10 件）.
            runCatching { prefs().setFbaBoxBase(s.docNo, s.boxNo) }
            // 清空箱字段，单号保留。
            _state.value = _state.value.copy(
                busy = false,
                docInput = s.docNo, boxInput = "", boxNo = "",
                sizeInput = "", weightInput = "", skuInput = "",
                endBoxNo = "",
                doneCount = s.doneCount + 1,
                items = emptyList(), media = emptyList(),
                notice = null,
                toast = "第 ${s.doneCount + 1} 箱已装箱（${s.items.size} 行 / ${s.totalQty} 件）" +
                    (if (endIsThis) " · 结束箱号已提交" else "") +
                    " · 单号保留，可继续扫下一箱号",
            )
        }
    }

    /** 放弃当前箱草稿，单号保留。 */
    fun discard() {
        val s = _state.value
        // Passes boxNo so that a draft not held in localPkgId can still be found by its box
        // number.
        dropLocalDraft(s.boxNo)
        // doneCount and boxBase stay, so the session count and the stale check carry on.
        _state.value = s.copy(
            docInput = s.docNo, boxInput = "", boxNo = "",
            sizeInput = "", weightInput = "", skuInput = "",
            endBoxNo = "", items = emptyList(), media = emptyList(),
            notice = null, toast = "草稿已删除（单号保留）",
        )
    }

    /** 当前箱是否有未保存内容。 */
    fun hasDraftContent(): Boolean {
        // localPkgId alone counts as content. endBoxNo and skuInput are not checked.
        val s = _state.value
        return s.hasBox || s.items.isNotEmpty() || s.media.isNotEmpty() ||
            localPkgId != null || s.sizeInput.isNotBlank() || s.weightInput.isNotBlank()
    }

    /**
     * 离开前：等待在飞的复制/完成结束，清理本机全部 FBA 草稿并重置状态，最后回调 onDone。
     */
    fun leaveAndClear(onDone: () -> Unit) {
        // If awaitIdle times out, clearing starts while a save may still be running.
        viewModelScope.launch {
            awaitIdle()
            _state.value = _state.value.copy(busy = true)
            // A failure skips the reset, but busy is still cleared and onDone still runs.
            runCatching {
                clearLocalDraftsForLeave()
                _state.value = UiState()
            }
            _state.value = _state.value.copy(busy = false)
            // Runs on viewModelScope, so it is never called once the ViewModel has been cleared.
            onDone()
        }
    }

    /**
     * 删除本机全部 FBA 草稿（条目、照片及文件、包行）；非 DRAFT 状态的包不动。
     */
    private suspend fun clearLocalDraftsForLeave() {
        // The slot is cleared first, so nothing can reach the packages about to be deleted through
        // it.
        localPkgId = null
        // Covers every FBA draft in the database, not only those of the current document.
        db.packageDao().draftsByDocType("fba").forEach { p ->
            // 删除前再次确认仍为 DRAFT。
            val cur = db.packageDao().getById(p.id)
            if (cur?.status == "DRAFT") BoxMediaHelper.deletePackageWithFiles(db, cur.id)
        }
    }

    /** 等待在飞的复制/完成结束，最多等 timeoutMs。 */
    private suspend fun awaitIdle(timeoutMs: Long = AWAIT_IDLE_TIMEOUT_MS) {
        // Uses wall-clock time and returns at once when busy is already false.
        val deadline = System.currentTimeMillis() + timeoutMs
        while (_state.value.busy && System.currentTimeMillis() < deadline) {
            delay(100)
        }
    }

    // ---- internal ----

    /**
     * 当前箱落库并置 QUEUED；结束箱号等于当前箱号时 remark 记为“结束箱号”。
     */
    private suspend fun persistLocal(s: UiState) = withContext(Dispatchers.IO) {
        val now = System.currentTimeMillis()
        // Reuses the current or an unsynced package for this box, and creates a draft only when
        // neither exists.
        val pid = resolvePkgForBox("fba", s.boxNo) ?: BoxMediaHelper.ensureDraftPackage(
            db, null, "fba", s.docNo.ifBlank { null }, s.boxNo.ifBlank { null },
            s.customerCode.ifBlank { null }, null, null,
        )
        // If the row cannot be read back, the package update is skipped, but item rows are still
        // written.
        db.packageDao().getById(pid)?.let { p ->
            p.customerCode = s.customerCode.ifBlank { null }
            p.docNo = s.docNo.ifBlank { null }
            p.boxNo = s.boxNo.ifBlank { null }
            p.sizeIn = s.sizeInput.ifBlank { null }
            // A blank or unparsable weight becomes null, and "12.50" is stored as 12.5.
            p.weightLbs = s.weightInput.toDoubleOrNull()
            // Any other remark is overwritten with null.
            p.remark = if (s.endBoxNo.isNotBlank() && s.endBoxNo == s.boxNo) "结束箱号" else null
            p.status = "QUEUED"
            p.updatedAt = now
            db.packageDao().upsert(p)
        }
        upsertItems(pid, s.items)
        // Cleared so the next box starts a new draft rather than reusing this package.
        localPkgId = null
    }

    /**
     * 复制：当前箱落库 QUEUED，再按计划为后续每个箱号建包并置 QUEUED
     * （单号、客户段、尺寸、重量、SKU 同当前箱），末箱 remark 记“结束箱号”。
     */
    private suspend fun persistCopy(
        s: UiState, plan: FbaBoxNo.PlanResult.Ok,
    ) = withContext(Dispatchers.IO) {
        val now = System.currentTimeMillis()
        // The current box is saved the same way as in persistLocal.
        val curPid = resolvePkgForBox("fba", s.boxNo) ?: BoxMediaHelper.ensureDraftPackage(
            db, null, "fba", s.docNo.ifBlank { null }, s.boxNo.ifBlank { null },
            s.customerCode.ifBlank { null }, null, null,
        )
        db.packageDao().getById(curPid)?.let { p ->
            p.customerCode = s.customerCode.ifBlank { null }
            p.docNo = s.docNo.ifBlank { null }
            p.boxNo = s.boxNo.ifBlank { null }
            p.sizeIn = s.sizeInput.ifBlank { null }
            p.weightLbs = s.weightInput.toDoubleOrNull()
            // copyBoxes ensures endBoxNo is not blank, so a plain equality check is enough.
            p.remark = if (s.endBoxNo == s.boxNo) "结束箱号" else null
            p.status = "QUEUED"
            p.updatedAt = now
            db.packageDao().upsert(p)
        }
        upsertItems(curPid, s.items)

        // 新箱依次错开 updatedAt，保持生成顺序。
        var n = 0
        // n rises before use, so the current box keeps now and the new boxes get now+1, now+2 and
        // so on, in serial order.
        var serial = plan.fromSerial + 1
        while (serial <= plan.toSerial) {
            val newBox = FbaBoxNo.format(plan.prefix, serial, plan.width)
            n++
            val pid = BoxMediaHelper.ensureDraftPackage(
                db, null, "fba", s.docNo.ifBlank { null }, newBox,
                s.customerCode.ifBlank { null }, null, null,
            )
            db.packageDao().getById(pid)?.let { p ->
                p.sizeIn = s.sizeInput.ifBlank { null }
                p.weightLbs = s.weightInput.toDoubleOrNull()
                // Only the last serial in the range carries the end-box remark.
                p.remark = if (serial == plan.toSerial) "结束箱号" else null
                p.status = "QUEUED"
                p.updatedAt = now + n
                db.packageDao().upsert(p)
            }
            // When the package has no item rows yet, each row gets a fresh UUID.
            upsertItems(pid, s.items)
            serial++
        }
        localPkgId = null
    }

    /** 按 SKU 同步条目：删除数量为 0 或已移除的行（先解绑照片），其余按顺序 upsert。 */
    private suspend fun upsertItems(pid: String, rows: List<ItemRow>) {
        // Existing rows are matched by SKU. If two share a SKU, associateBy keeps the last one.
        val existingItems = db.itemDao().byPackage(pid)
        val existing = existingItems.associateBy { it.sku }
        val keep = rows.filter { it.qty > 0 }
        val keepSkus = keep.mapTo(mutableSetOf()) { it.sku }
        // Rows whose SKU is missing or at 0 are removed, and each goes through detachFromItem
        // before deleteById.
        existingItems.filter { it.sku !in keepSkus }.forEach {
            db.mediaDao().detachFromItem(it.id)
            db.itemDao().deleteById(it.id)
        }
        // The sequence field is the position among kept rows, so rows A×2, B×0 and C×1 are saved
        // as A=1 and C=2. Matched rows keep their id, remark and locationCode.
        keep.forEachIndexed { idx, r ->
            val ex = existing[r.sku]
            db.itemDao().upsert(
                LocalItemEntity(
                    ex?.id ?: UUID.randomUUID().toString(),
                    pid, r.sku, r.qty, idx + 1,
                    ex?.remark, ex?.locationCode,
                ),
            )
        }
    }

    /** 查找本箱未同步的包：先看当前草稿，再按 docType+boxNo 查；没有则 null。 */
    private suspend fun resolvePkgForBox(docType: String, boxNo: String): String? {
        // A blank box number never resolves to a package.
        if (boxNo.isBlank()) return null
        // For example, a slot still holding box NYBO-0004 is ignored when NYBO-0005 is requested,
        // and the lookup below decides.
        localPkgId?.let { pid ->
            val pkg = db.packageDao().getById(pid)
            if (pkg != null && pkg.boxNo == boxNo) return pkg.id
        }
        // A null result means the caller has to create a package.
        return db.packageDao().findUnsyncedByBox(docType, boxNo)?.id
    }

    /**
     * 异步删除当前箱的本地 DRAFT 草稿（当前槽位，否则按箱号查未同步的包）；非草稿的包不动，错误吞掉。
     */
    private fun dropLocalDraft(boxNo: String = "") {
        val pid = localPkgId
        // Cleared synchronously, before the coroutine runs, so code that runs afterwards no longer
        // gets this id from the slot.
        localPkgId = null
        viewModelScope.launch {
            // Errors are swallowed and nothing is reported to the user.
            runCatching {
                val idToDrop = pid ?: boxNo.takeIf { it.isNotBlank() }?.let { bn ->
                    db.packageDao().findUnsyncedByBox("fba", bn)?.id
                }
                if (idToDrop != null) {
                    val now = db.packageDao().getById(idToDrop)
                    // Rereads the status right before deleting, so a package that became QUEUED in
                    // the meantime is kept.
                    if (now != null && now.status == "DRAFT") {
                        BoxMediaHelper.deletePackageWithFiles(db, idToDrop)
                    }
                }
            }
        }
    }

    /**
     * 拍照 / 录视频（照片按箱级绑定）：复用当前箱草稿；必须先扫箱号，否则提示。
     */
    fun addMedia(type: String, filePath: String, durationMs: Long?, fileSize: Long) {
        val s = _state.value
        if (!s.hasBox) {
            _state.value = s.copy(notice = "请先扫箱号再拍照（照片按箱级绑定）")
            return
        }
        viewModelScope.launch {
            runCatching {
                // Uses the box from the snapshot s taken when the call was made.
                val existing = resolvePkgForBox("fba", s.boxNo)
                val pid = existing ?: BoxMediaHelper.ensureDraftPackage(
                    db, null, "fba", s.docNo.ifBlank { null }, s.boxNo.ifBlank { null },
                    s.customerCode.ifBlank { null }, null, null,
                )
                // Set before the media is saved, so the draft stays tracked even if
                // BoxMediaHelper.addMedia fails.
                localPkgId = pid
                val list = BoxMediaHelper.addMedia(db, pid, type, filePath, durationMs, fileSize)
                // The list returned by BoxMediaHelper.addMedia replaces media. Any type other than
                // "VIDEO" is reported as a photo.
                _state.value = _state.value.copy(
                    media = list,
                    toast = if (type == "VIDEO") "视频已保存" else "照片已保存",
                )
            }.onFailure { e ->
                _state.value = _state.value.copy(
                    notice = "${if (type == "VIDEO") "视频" else "照片"}未能保存（${e.javaClass.simpleName}: ${e.message ?: "无详情"}），请重拍")
            }
        }
    }

    fun removeMedia(mediaId: String) {
        viewModelScope.launch {
            // Without a current draft slot the call does nothing and shows nothing.
            val pid = localPkgId ?: return@launch
            // 先删文件，再删记录
            runCatching {
                db.mediaDao().getById(mediaId)?.let {
                    // A file that cannot be deleted does not stop the record from being deleted.
                    runCatching { File(it.filePath).delete() }
                }
                // The returned list replaces media, and any failure here is swallowed.
                val list = BoxMediaHelper.deleteMedia(db, pid, mediaId)
                _state.value = _state.value.copy(media = list, toast = "已删除")
            }
        }
    }

    fun consumeNotice() { _state.value = _state.value.copy(notice = null) }
    fun consumeToast() { _state.value = _state.value.copy(toast = null) }

    private fun validateSizeInternal(v: String): String? {
        val t = v.trim()
        // Blank means not entered and passes; the save methods store it as null.
        if (t.isEmpty()) return null
        if (!SIZE_REGEX.matches(t)) {
            return "尺寸格式无效：应为 长-宽-高（如 12-12-12），仅数字与「-」"
        }
        // For example, "0-5-5" fails with the greater-than-0 notice and "999.5-1-1" with the
        // too-large notice.
        t.split("-").forEach { s ->
            val n = s.toDoubleOrNull()
            if (n == null) return "尺寸含非法数值：$s"
            if (n <= 0) return "尺寸必须大于 0（$s）"
            if (n > SIZE_SEG_MAX) return "尺寸单边过大（$s > ${SIZE_SEG_MAX} in），请复核"
        }
        return null
    }

    private fun validateWeightInternal(v: String): String? {
        val t = v.trim()
        // Blank passes as not entered.
        if (t.isEmpty()) return null
        // For example, "abc" gives the format notice, "0" the greater-than-0 notice and "2500" the
        // too-large notice.
        val n = t.toDoubleOrNull() ?: return "重量格式无效：仅可输入数字（如 12.5）"
        if (n <= 0) return "重量必须大于 0"
        if (n > WEIGHT_MAX) return "重量过大（> ${WEIGHT_MAX} Lbs），请复核单位是否为 Lbs"
        return null
    }

    /**
     * Locale.US keeps the decimal point a dot whatever the device locale, and unparsable input
     * formats as 0.00.
     */
    private fun normalizeWeight(v: String): String =
        String.format(Locale.US, "%.2f", v.trim().toDoubleOrNull() ?: 0.0)
}

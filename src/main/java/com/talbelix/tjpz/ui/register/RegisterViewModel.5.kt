package com.talbelix.tjpz.ui.register

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.talbelix.tjpz.TjpzApp
import com.talbelix.tjpz.domain.BatchBuilder
import com.talbelix.tjpz.domain.CustomerMatcher
import com.talbelix.tjpz.domain.RepeatCustomerPolicy
import com.talbelix.tjpz.domain.TrackingRuleEngine
import com.talbelix.tjpz.ui.common.SoundFx
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class RegisterViewModel(application: Application) : AndroidViewModel(application) {

    private val appContext = application as TjpzApp

    private val _state = MutableStateFlow(RegisterUiState())
    private var initJob: Job? = null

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
            // Wait for initialisation so the state read below reflects the loaded package.
            initJob?.join()
            // Every branch works from this one snapshot, even after the database calls below.
            val s = _state.value
            val pkg = s.currentPkg
            val parsed = CustomerMatcher.parseComposite(raw)
            var code: String = parsed.first
            var alias: String? = parsed.second
            // 无别名时按代码精确匹配客户：命中则采用规范代码及其匹配别名。
            val exact = if (alias == null && parsed.first.isNotEmpty()) appContext.cacheRepository().exactCustomer(parsed.first) else null
            if (exact != null) { exact.code?.let { code = it }; alias = alias ?: exact.matchedAlias }
            val newCode = TrackingRuleEngine.normalizeCustomerCode(code)
            // An input that normalises to no code also drops its alias, so an alias never stands
            // without a code.
            if (newCode == null) alias = null
            val curCode = pkg?.customerCode
            // Null and empty count as equal, so a change of alias alone still counts as a change.
            val codeChanged = (newCode ?: "") != (curCode ?: "") || (alias ?: "") != (pkg?.codeAlias ?: "")
            val now = System.currentTimeMillis()

            _state.update {
                // Candidates and the alert are refreshed before the checks below, so this happens
                // even when the change is then rejected.
                it.copy(customerCandidates = emptyList(), customerAlert = resolveCustomerAlert(newCode))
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
                        pkg.updatedAt = now; getDb().packageDao().upsert(pkg)
                        _state.update {
                            it.copy(currentPkg = pkg, customerInput = "", displayText = displayOf(newCode, alias))
                        }
                        showToast("代码映射：${displayOf(newCode, alias)}")
                        return@launch
                    }
                    // 当前包裹尚无代码：写入新代码与别名。
                    curCode.isNullOrBlank() -> {
                        pkg.customerCode = newCode; pkg.codeAlias = alias
                        getDb().packageDao().upsert(pkg)
                        _state.update {
                            it.copy(currentPkg = pkg, customerInput = "", displayText = displayOf(newCode, alias))
                        }
                        showToast("客户代码：${displayOf(newCode, alias)}")
                        return@launch
                    }
                    // 新代码为空：非草稿恢复显示原代码，草稿则清空代码。
                    newCode.isNullOrBlank() -> {
                        // A package that has left DRAFT keeps its code; only the display is
                        // restored and nothing is saved.
                        if (pkg.status != "DRAFT") {
                            _state.update {
                                it.copy(displayText = displayOf(pkg.customerCode, pkg.codeAlias),
                                    customerAlert = resolveCustomerAlert(pkg.customerCode))
                            }
                            return@launch
                        }
                        pkg.customerCode = null; pkg.codeAlias = null
                        pkg.updatedAt = now; getDb().packageDao().upsert(pkg)
                        _state.update { it.copy(currentPkg = pkg, customerInput = "", displayText = "") }
                        return@launch
                    }
                    // 重复箱模式：直接替换当前包裹的客户代码。
                    s.repeatMode -> {
                        pkg.customerCode = newCode; pkg.codeAlias = alias
                        pkg.updatedAt = now; getDb().packageDao().upsert(pkg)
                        _state.update {
                            it.copy(currentPkg = pkg, customerInput = "", displayText = displayOf(newCode, alias))
                        }
                        showToast("客户代码：${displayOf(newCode, alias)}")
                        return@launch
                    }
                    // 换了客户：当前包裹可完成则自动完成，并以新代码开新草稿。
                    else -> {
                        val items = getDb().itemDao().byPackage(pkg.id)
                        val media = activeMedia(pkg.id)
                        // A non-null result stops the switch: nothing is completed and the current
                        // package stays open.
                        if (BatchBuilder.validateCompletable(pkg, items, media) != null) {
                            _state.update { it.copy(completable = true) }
                            return@launch
                        }
                        // The old package is completed before the new draft is created and loaded.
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

            // With no current package nothing is saved; the code is only shown.
            if (pkg == null && !newCode.isNullOrBlank()) {
                showToast("客户代码：${displayOf(newCode, alias)}")
            }
            _state.update { st ->
                st.copy(customerInput = "", displayText = if (newCode.isNullOrBlank()) "" else displayOf(newCode, alias))
            }
        }
    }

}

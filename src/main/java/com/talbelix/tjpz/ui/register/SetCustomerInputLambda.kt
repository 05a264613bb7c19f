package com.talbelix.tjpz.ui.register

import com.talbelix.tjpz.domain.TrackingRuleEngine
import kotlinx.coroutines.flow.update

internal class SetCustomerInputLambda(
    private val v: String,
    private val viewModel: RegisterViewModel
) {
    suspend operator fun invoke() {
        // 顾客行输入：括号及其后的内容不参与匹配
        val guarded = if (v.contains('(')) v.substringBefore('(') else v
        // Text after the first '(' is cut off before normalizing, so "ab12(x)" becomes "AB12".
        val cleaned = TrackingRuleEngine.normalizeScanned(guarded).value
            .uppercase()
        val keyword = cleaned.trim()
        // 输入清空 → 立刻收起下拉，不去查库
        val suggestions = if (keyword.isEmpty()) {
            emptyList()
        } else {
            val searched = viewModel.appContext.cacheRepository().searchCustomers(keyword)
            // 命中完全等于关键字的客户代码时直接收起下拉
            if (searched.any { it.code.equals(keyword, ignoreCase = true) }) emptyList() else searched
        }
        // The untrimmed text is stored so the field keeps the user's spaces.
        viewModel._state.update {
            it.copy(
                customerInput = cleaned,
                customerCandidates = suggestions
            )
        }
    }
}

package com.talbelix.tjpz.ui.register

import com.talbelix.tjpz.domain.TrackingRuleEngine
import kotlinx.coroutines.flow.update

// 仓位行输入：规范化扫描内容后转大写写回状态
internal class SetLocationInputLambda(
    private val v: String,
    private val viewModel: RegisterViewModel
) {
    /**
     * Unlike the customer row, parentheses are kept, nothing is trimmed and no lookup runs.
     */
    operator fun invoke() {
        val normalized = TrackingRuleEngine.normalizeScanned(v)
        val cleaned = normalized.value.uppercase()
        viewModel._state.update { it.copy(locationInput = cleaned) }
    }
}

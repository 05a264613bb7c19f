package com.talbelix.tjpz.ui.common

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * 「上一扫」回显：最近一次带文字的扫描反馈（结果种类 + 文字），由 [ScanBottomBar] 显示。
 */
object ScanEcho {
    data class Echo(val kind: SoundFx.Kind, val text: String)

    private val _state = MutableStateFlow<Echo?>(null)
    val state: StateFlow<Echo?> = _state

    /** A feedback without text leaves the last echo in place. */
    fun record(kind: SoundFx.Kind, text: String?) {
        if (!text.isNullOrBlank()) _state.value = Echo(kind, text)
    }
}

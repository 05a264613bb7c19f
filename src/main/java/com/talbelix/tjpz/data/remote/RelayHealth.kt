/*
 * Holds the app-wide relay health as a StateFlow that callers can observe, with current for a
 * synchronous read. fromPairCheck maps pair-check results onto a state.
 */
package com.talbelix.tjpz.data.remote

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** 未配对中转时的提示语 */
const val ASN_MSG_UNPAIRED = "未配对中转，请重新配对 PDA"

/**
 * 转发站健康状态（应用内单例）。
 */
object RelayHealth {

    enum class State { UNKNOWN, OK, UNPAIRED, OFFLINE }

    private val _state = MutableStateFlow(State.UNKNOWN)
    val state: StateFlow<State> = _state

    val current: State get() = _state.value

    fun update(s: State) { _state.value = s }

    /**
     * 把 pair-check 结果接进本单例：
     * - ok=true → OK
     * - ok=false 且 httpCode=401 → UNPAIRED
     * - ok=false 其它 → OFFLINE
     */
    fun fromPairCheck(ok: Boolean, httpCode: Int?) {
        _state.value = when {
            ok -> State.OK
            // Only a 401 means unpaired; a null or any other code gives OFFLINE.
            httpCode == 401 -> State.UNPAIRED
            else -> State.OFFLINE
        }
    }
}

/*
 * Decides whether a relay base reported in a response should replace the stored relay_base. It
 * compares both only after RelayPairing.normalizeBase, and persists any new value through
 * AppPrefs.
 */
package com.talbelix.tjpz.data.remote

import com.talbelix.tjpz.domain.RelayPairing

/**
 * 中转地址跟随：把应答中上报的 relayBase 与已持久化的 relay_base 比较，
 * 仅当规范化后两者不同才切换。无 relayBase / 未变更 → 不动。
 */
object RelayAddressFollow {

    /** 判定需要跟随到的新地址；不需要（无 relayBase / 未变更）返回 null */
    fun followTarget(storedBase: String, reportedBase: String?): String? {
        // If the reported base normalizes to null, nothing is followed.
        val candidate = RelayPairing.normalizeBase(reportedBase) ?: return null
        val cur = RelayPairing.normalizeBase(storedBase)
        if (cur == candidate) return null
        return candidate
    }

    /** 地址变化时持久化为新的 relay_base；返回是否发生切换 */
    suspend fun applyIfChanged(prefs: AppPrefs, reportedBase: String?): Boolean {
        val cur = prefs.getRelayBase("")
        val target = followTarget(cur, reportedBase) ?: return false
        prefs.setRelayBase(target)
        return true
    }
}

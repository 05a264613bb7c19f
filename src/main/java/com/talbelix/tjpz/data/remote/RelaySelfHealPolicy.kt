package com.talbelix.tjpz.data.remote

/**
 * 中继配对自愈判定：根据绑定状态、relayBase、配对检查结果以及距上次自愈的间隔，决定是否触发自愈。
 */
object RelaySelfHealPolicy {

    /** 两次自愈之间的最小间隔（毫秒）。 */
    const val MIN_INTERVAL_MS: Long = 60_000L

    /** 配对检查返回的未授权状态码。 */
    const val UNAUTHORIZED: Int = 401

    /**
     * 已绑定、relayBase 非空、配对检查返回 401，且距上次自愈已满 [MIN_INTERVAL_MS] 时返回 true。
     *
     * @param isBound         是否已绑定
     * @param relayBase       缓存的 relayBase
     * @param pairCheckCode   配对检查返回的状态码
     * @param elapsedMs       距上次自愈的毫秒数
     */
    fun shouldHeal(
        isBound: Boolean,
        relayBase: String,
        pairCheckCode: Int?,
        elapsedMs: Long,
    ): Boolean {
        // 1. 未绑定不自愈
    if (!isBound) return false
        // 2. 没有 relayBase 不自愈
        if (relayBase.isBlank()) return false
        // 3. 仅 401 触发
        if (pairCheckCode != UNAUTHORIZED) return false
        // 4. 间隔不足不自愈
        return elapsedMs >= MIN_INTERVAL_MS
    }

    /**
     * 配对检查无结果（中继不可达）时的自愈判定：
     *  - pairCheckCode 为 null；
     *  - 服务器可达（[serverOk] 为 true）；
     *  - 距上次自愈已满 [MIN_INTERVAL_MS]。
     *
     * @param serverOk 服务器是否可达
     */
    fun shouldHealOnUnreachable(
        isBound: Boolean,
        relayBase: String,
        pairCheckCode: Int?,
        serverOk: Boolean,
        elapsedMs: Long,
    ): Boolean {
        if (!isBound) return false
if (relayBase.isBlank()) return false
        // 只有配对检查没有拿到状态码时才走这条路径
        if (pairCheckCode != null) return false
        if (!serverOk) return false
        return elapsedMs >= MIN_INTERVAL_MS
    }
}

package com.talbelix.tjpz.data.remote

/**
 * GET /sync/aliases 响应：别名变更增量。
 */
data class RelayAliasChanges(
    val ok: Boolean = false,
    val nextCursor: String = "0",
    val hasMore: Boolean = false,
    val docs: List<AliasChangeDoc> = emptyList(),
)

package com.talbelix.tjpz.data.remote

/**
 * GET /api/customers/aliases/changes 的 data：别名变更增量与下一页游标。
 */
data class AliasChangesData(
    val docs: List<AliasChangeDoc> = emptyList(),
    val nextCursor: String = "0",
    val hasMore: Boolean = false,
)

package com.talbelix.tjpz.data.remote

/**
 * 一条别名变更：seq 为数字串游标；deleted == 1 为删除标记（tombstone）。
 */
data class AliasChangeDoc(
    val seq: String,
    val aliasValue: String,
    val customerCode: String?,
    val deleted: Int = 0,
)

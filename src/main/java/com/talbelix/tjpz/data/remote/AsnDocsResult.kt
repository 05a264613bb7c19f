package com.talbelix.tjpz.data.remote

/** 批次单单结果：batchNo + 单单列表（每单含 boxes） */
data class AsnDocsResult(
    val batchNo: String,
    val customerCode: String? = null,
    val status: String? = null,
    val docs: List<AsnDocDetail> = emptyList(),
)

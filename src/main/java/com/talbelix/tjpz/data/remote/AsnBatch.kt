package com.talbelix.tjpz.data.remote

/** 一个 ASN 批次（对应一组关联单据）。 */
data class AsnBatch(
    val batchNo: String,
    val customerCode: String? = null,
    val seq: Int? = null,
    val docNos: List<String> = emptyList(),
    val status: String? = null,
    val createdAt: Long? = null,
    val deviceName: String? = null,
)

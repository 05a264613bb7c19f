package com.talbelix.tjpz.data.remote

/** 创建批次：customerCode、docNos、boxNo、deviceName */
data class AsnCreateBatchRequest(
    val customerCode: String,
    val docNos: List<String> = emptyList(),
    val boxNo: String? = null,
    val deviceName: String,
)

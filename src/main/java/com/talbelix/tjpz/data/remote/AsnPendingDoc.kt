package com.talbelix.tjpz.data.remote

/** 待到货单单（boxCount 默认 0） */
data class AsnPendingDoc(
    val docNo: String,
    val customerCode: String? = null,
    val warehouse: String? = null,
    val wmsStatus: String? = null,
    val totalPackages: Int? = null,
    val expectQty: Int? = null,
    val receivedQty: Int? = null,
    val boxCount: Int = 0,
)

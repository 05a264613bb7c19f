package com.talbelix.tjpz.data.remote

/** 单单详情：docNo + boxes（箱明细）。 */
data class AsnDocDetail(
    val docNo: String,
    val customerCode: String? = null,
    val wmsStatus: String? = null,
    val totalPackages: Int? = null,
    val expectQty: Int? = null,
    val boxes: List<AsnBoxRow> = emptyList(),
)

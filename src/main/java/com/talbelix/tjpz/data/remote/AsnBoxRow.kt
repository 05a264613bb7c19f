package com.talbelix.tjpz.data.remote

/**
 * 单箱扫描态。
 */
data class AsnBoxRow(
    val boxNo: String,
    val rawBoxNo: String? = null,   // 扫描原串；键用 boxNo
    val scanState: String = "none",
    val realSeq: Int? = null,
    val locationCode: String? = null,
    val heldBy: String? = null,
    val items: List<AsnBoxItem> = emptyList(),
)

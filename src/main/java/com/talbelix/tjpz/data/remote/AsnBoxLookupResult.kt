package com.talbelix.tjpz.data.remote

/**
 * 箱号查询结果。
 *
 * `boxNo` 为箱号键；`rawBoxNo` 为原样扫描串。scanState/locationCode 可能为空。
 */
data class AsnBoxLookupResult(
    val boxNo: String,
    val rawBoxNo: String? = null,
    val docNo: String? = null,
    val customerCode: String? = null,
    val wmsStatus: String? = null,
    val items: List<AsnBoxItem> = emptyList(),
    val scanState: String? = null,
    val locationCode: String? = null,
)

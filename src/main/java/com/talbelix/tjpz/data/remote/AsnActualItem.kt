package com.talbelix.tjpz.data.remote

/** 按 sku 汇总的数量 */
data class AsnActualItem(
    val sku: String,
    val qty: Int,
)

package com.talbelix.tjpz.data.remote

/** 箱内一行。 */
data class AsnBoxItem(
    val sku: String,
    val barcode: String? = null,
    val qty: Int = 0,
    val locationCode: String? = null,
)

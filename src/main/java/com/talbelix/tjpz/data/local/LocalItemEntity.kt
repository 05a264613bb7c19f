package com.talbelix.tjpz.data.local

/**
 * Equality covers every field, so matching ids alone don't make two items equal.
 */
data class LocalItemEntity(
    val id: String,
    val packageId: String,
    val sku: String,
    val qty: Int,
    val seq: Int = 0,
    val remark: String?,
    val locationCode: String?,
    val locationOverwrite: Boolean = false
)

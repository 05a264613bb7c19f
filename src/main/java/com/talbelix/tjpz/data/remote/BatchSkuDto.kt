/*
 * Carries one SKU line; qty defaults to 1, and the optional fields default to null.
 */
package com.talbelix.tjpz.data.remote

data class BatchSkuDto(
    val client_uuid: String,
    val sku: String,
    val qty: Int = 1,
    val seq: Int? = null,
    val location_code: String? = null,
    val remark: String? = null,
    val location_overwrite: Boolean? = null
)

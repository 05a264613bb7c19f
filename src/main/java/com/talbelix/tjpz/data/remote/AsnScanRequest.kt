/*
 * Holds one scan's data; clientUuid, deviceName, type and boxNo are required, and every other
 * field defaults to null.
 */
package com.talbelix.tjpz.data.remote

data class AsnScanRequest(
    val clientUuid: String,
    val deviceName: String,
    val batchNo: String? = null,
    val type: String,
    val boxNo: String,
    val locationCode: String? = null,
    val sku: String? = null,
    val actualItems: List<AsnActualItem>? = null,
    val at: String? = null
)

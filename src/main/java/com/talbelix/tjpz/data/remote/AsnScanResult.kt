/*
 * Holds the outcome of scanning an ASN box: identifiers, box and WMS state, scanned and applied
 * items, location advice, commit sequence and per-spec progress. Every field has a default, so a
 * payload that lacks any key still builds an instance.
 */
package com.talbelix.tjpz.data.remote

data class AsnScanResult(
    val clientUuid: String? = null,
    val alreadyScanned: Boolean = false,
    val mode: String? = null,
    val batchNo: String? = null,
    val boxNo: String? = null,
    val docNo: String? = null,
    val customerCode: String? = null,
    val wmsStatus: String? = null,
    val items: List<AsnBoxItem>? = null,
    val boxState: String? = null,
    val heldBy: String? = null,
    val needLocation: Boolean = false,
    val recommendedLocation: String? = null,
    val locationCode: String? = null,
    val applied: List<AsnBoxItem>? = null,
    val realSeq: Int? = null,
    val committedAt: Long? = null,
    val prevState: String? = null,
    val prevRealSeq: Int? = null,
    val progressDelta: Int? = null,
    val progress: AsnSpecProgress? = null,
)

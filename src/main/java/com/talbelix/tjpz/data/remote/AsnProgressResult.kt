/*
 * Pairs a batch number with its per-spec progress, which is an empty list by default.
 */
package com.talbelix.tjpz.data.remote

data class AsnProgressResult(
    val batchNo: String,
    val specs: List<AsnSpecProgress> = emptyList()
)

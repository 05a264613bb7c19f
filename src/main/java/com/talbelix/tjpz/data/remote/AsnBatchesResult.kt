/*
 * Wraps the list of ASN batches returned by the batch listing call.
 */
package com.talbelix.tjpz.data.remote

data class AsnBatchesResult(
    val batches: List<AsnBatch> = emptyList(),
)

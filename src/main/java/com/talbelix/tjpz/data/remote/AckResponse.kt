package com.talbelix.tjpz.data.remote

/**
 * POST /sync/ack 的结果：acked 为中转已确认收齐的 client_uuid。
 */
data class AckResponse(
    val ok: Boolean = false,
    val acked: List<String> = emptyList(),
    val message: String? = null,
)

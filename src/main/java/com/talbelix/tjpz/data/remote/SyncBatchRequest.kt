package com.talbelix.tjpz.data.remote

/**
 * 批量同步请求。
 */
data class SyncBatchRequest(
    val device_name: String? = null,
    val customer_code: String? = null,
    val code_alias: String? = null,
    val items: List<BatchItemDto>,
)

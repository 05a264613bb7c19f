/*
 * Holds one media record's fields; only client_uuid and media_type are required, and every other
 * field defaults to null.
 */
package com.talbelix.tjpz.data.remote

data class BatchMediaDto(
    val client_uuid: String,
    val item_uuid: String? = null,
    val media_type: String,
    val angle: String? = null,
    val remark: String? = null,
    val taken_at: String? = null,
    val duration: Int? = null,
    val file_size: Int? = null,
    val seq: Int? = null
)

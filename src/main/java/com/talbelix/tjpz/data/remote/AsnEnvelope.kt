package com.talbelix.tjpz.data.remote

/**
 * 统一响应封装：code 为业务码，message 为描述，data 为业务数据。
 */
data class AsnEnvelope<T>(
    val code: Int,
    val message: String?,
    val data: T,
)

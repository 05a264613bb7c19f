package com.talbelix.tjpz.data.remote

/**
 * 服务器统一响应封装：code 为业务码（0=成功），message 为描述，data 为业务数据。
 */
data class ApiEnvelope<T>(
    val code: Int,
    val message: String?,
    val data: T?,
)

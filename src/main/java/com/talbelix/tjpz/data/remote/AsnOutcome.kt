package com.talbelix.tjpz.data.remote

/**
 * 请求结果包装。
 * 调用方通过 when 分支处理成功/失败：
 * - Ok.data 为业务数据（T）。
 * - Fail.code 为错误码，Fail.message 为错误描述。
 * - Fail.http 为 HTTP 状态码（可为空）。
 */
sealed class AsnOutcome<out T> {
    data class Ok<T>(val data: T) : AsnOutcome<T>()
    /**
     * Nothing plus out T lets one Fail fit any result type.
     */
    data class Fail(val code: Int, val message: String, val http: Int? = null) : AsnOutcome<Nothing>()
}

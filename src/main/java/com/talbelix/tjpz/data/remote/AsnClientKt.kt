@file:JvmName("AsnClientKt")

package com.talbelix.tjpz.data.remote

/**
 * 参数错误的 PDA 侧文案兜底。
 * http==401 →「未配对中转，请重新配对 PDA」；
 * 否则用 message（非空白）；message 空白 → 「参数错误（${from}）」。
 */
fun asnParamMessage(fail: AsnOutcome.Fail, from: String): String = when {
    // Checked first, so a 401 replaces any server message.
    fail.http == 401 -> "未配对中转，请重新配对 PDA"
    fail.message.isNotBlank() -> fail.message
    else -> "参数错误（${from}）"
}

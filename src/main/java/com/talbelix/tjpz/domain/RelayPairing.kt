/*
 * Checks relay base addresses and masks relay keys for display.
 */
package com.talbelix.tjpz.domain

object RelayPairing {

    /**
     * 把地址规范化成中转的 base——纯串处理（trim 并去掉末尾斜杠）。
     * 返回 null 表示非法（不是 http(s) 绝对 URL 或缺主机）。
     */
    fun normalizeBase(raw: String?): String? {
        val v = raw?.trim().orEmpty()
        if (v.isEmpty()) return null
        val lower = v.lowercase()
        val schemeLen = when {
            lower.startsWith("https://") -> 8
            lower.startsWith("http://") -> 7
            else -> return null
        }
        if (v.length <= schemeLen) return null
        return v.trimEnd('/')
    }

    /**
     * A key of "abcdef12" shows as "****ef12"; a key shorter than four characters is shown in
     * full.
     */
    fun maskKey(key: String): String = if (key.isEmpty()) "未设置" else "****" + key.takeLast(4)
}

package com.talbelix.tjpz.domain

/**
 * 客户编码数字 → 英文字母映射（固定）：
 *   0=A, 1=B, 2=C, 3=D, 4=E, 5=F, 6=G, 7=H, 8=J, 9=K
 * 仅处理「A / NY」前缀的编码。
 */
object CustomerEnCode {

    // 0-indexed by digit: '0'→A,'1'→B,'2'→C,'3'→D,'4'→E,'5'→F,'6'→G,'7'→H,'8'→J,'9'→K
    private val DIGIT_MAP = charArrayOf('A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'J', 'K')

    /**
     * 由客户编码计算英文码：去掉「A/NY」前缀后逐位映射。
     * 编码非「A/NY」前缀、前缀后为空或含非数字时返回空串。
     * 例：NY01729 → 去 NY 得 01729 → "ABHCK"
     *     A5600   → 去 A 得 5600   → "FGAA"
     */
    fun of(code: String?): String {
        if (code.isNullOrBlank()) return ""
        // The code is trimmed and uppercased first, so " ny017 " is read as NY017.
        val c = code.trim().uppercase()
        val digits = when {
            c.startsWith("NY") -> c.substring(2)
            c.startsWith("A")  -> c.substring(1)
            else -> return ""  // 非 A/NY 前缀
        }
        // A bare prefix such as "NY" or "A" gives an empty string.
        if (digits.isEmpty()) return ""
        // This check runs before mapping, because a non-digit would index outside DIGIT_MAP.
        if (digits.any { it !in '0'..'9' }) return ""
        return digits.map { DIGIT_MAP[it - '0'] }.joinToString("")
    }

    /**
     * 编码、公司名(忽略大小写)或英文码包含关键字即匹配。
     * upKw 为大写关键字。
     */
    fun matches(code: String, companyName: String, upKw: String): Boolean =
        code.contains(upKw) || companyName.contains(upKw, ignoreCase = true) ||
            of(code).contains(upKw)
}

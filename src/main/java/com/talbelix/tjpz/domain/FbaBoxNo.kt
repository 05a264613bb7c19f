/*
 * Splits box numbers into a literal prefix, a numeric serial and a zero-pad width, rebuilds them,
 * and checks a request to copy a box forward to an end number. Every other function here relies on
 * parts as its only parser. plan checks in a fixed order (parse source, parse end, prefix,
 * ordering, span limit, baseline) and returns the Err for the first check that fails.
 */
package com.talbelix.tjpz.domain

/**
 * FBA 箱号序列分解与连续复制规划。
 *
 * 箱号为「前缀 + 末尾数字」，如 NYBO-0004（前缀 NYBO-、宽4、序号 4）。
 * 解析尾部 `\d+` 为序号，保留字面前缀用于重拼；[format] 按定宽补零。
 *
 * 纯函数。单次复制上限 [MAX_COPIES]。
 */
object FbaBoxNo {

    /**
     * plan rejects a span above this value, so a span of 100 passes and 101 fails.
     */
    const val MAX_COPIES = 100

    /** 前缀（非贪婪）+ 至少一位末尾数字。 */
    private val TAIL_DIGITS = Regex("""^(.*?)(\d+)$""")

    /** 拆成 (前缀, 序号, 定宽)。无法解析返回 null（为空、无末尾数字或序号超出 Long）。 */
    fun parts(boxNo: String?): Triple<String, Long, Int>? {
        val v = boxNo?.trim().orEmpty()
        if (v.isEmpty()) return null
        // Because the prefix is non-greedy, the digit group takes every trailing digit:
        // "NYBO-0004" gives "NYBO-" and "0004", and "A12B34" gives "A12B" and "34".
        val m = TAIL_DIGITS.find(v) ?: return null
        val digits = m.groupValues[2]
        // A digit run too large for Long, such as 20 digits, returns null instead of overflowing.
        val serial = digits.toLongOrNull() ?: return null
        // The width counts leading zeros, so "0004" gives serial 4 and width 4.
        return Triple(m.groupValues[1], serial, digits.length)
    }

    /** 拆成 (前缀, 序号)，不含定宽。 */
    fun split(boxNo: String?): Pair<String, Long>? {
        val (prefix, serial, _) = parts(boxNo) ?: return null
        return prefix to serial
    }

    /** 序号。 */
    fun serial(boxNo: String?): Long? = parts(boxNo)?.second

    /** 由前缀 + 序号 + 定宽重拼箱号。 */
    fun format(prefix: String, serial: Long, width: Int): String =
        prefix + serial.toString().padStart(width, '0')

    /** 定宽；无法解析为 0。 */
    fun width(boxNo: String?): Int = parts(boxNo)?.third ?: 0

    /**
     * 箱号是否位于基线之内或之下（前缀大小写不敏感一致、序号 ≤ 基线）。
     * 基线为空/格式异常 → false。纯函数。
     */
    fun atOrBelow(boxNo: String?, base: String?): Boolean {
        if (base.isNullOrBlank()) return false
        val (p, s) = split(boxNo) ?: return false
        val (bp, bs) = split(base) ?: return false
        // Prefixes are compared without case, so "nybo-0003" is checked against a base of
        // "NYBO-0005".
        if (p.uppercase() != bp.uppercase()) return false
        // An equal serial also counts as at or below the baseline.
        return s <= bs
    }

    /**
     * 复制规划结果。
     *  - Ok：前缀、定宽、起止序号，及跨度 [count]（= 结束序号 − 当前序号）。
     *  - Err：人类可读拒绝原因。
     */
    sealed interface PlanResult {
        data class Ok(
            val prefix: String,
            val width: Int,
            val fromSerial: Long,
            val toSerial: Long,
            val count: Int,
        ) : PlanResult
        data class Err(val message: String) : PlanResult
    }

    /**
     * 将 [sourceBoxNo]（复制源箱号）递增到 [endBoxNo]（结束箱号）。
     * 规则：前缀大小写不敏感一致、结束序号 > 源序号、跨度 ≤ [MAX_COPIES]、
     * 结束箱号不得位于 [baseline] 之内或之下。
     * 纯函数，拒绝原因供 UI 直显。
     */
    fun plan(sourceBoxNo: String?, endBoxNo: String?, baseline: String?): PlanResult {
        val src = parts(sourceBoxNo.orEmpty())
            ?: return PlanResult.Err("当前箱号无法解析序号（应形如 NYBO-0004）")
        val end = parts(endBoxNo.orEmpty())
            ?: return PlanResult.Err("结束箱号无法解析序号（应形如 NYBO-0021）")
        if (!src.first.uppercase().equals(end.first.uppercase())) {
            return PlanResult.Err("结束箱号前缀须与当前箱号一致（${src.first}）")
        }
        // The end serial must be strictly greater than the source serial, so equal serials are
        // rejected.
        if (end.second <= src.second) {
            return PlanResult.Err("结束箱号须大于当前箱号（${sourceBoxNo?.trim()}）")
        }
        // Example: source NYBO-0004 with end NYBO-0021 gives a span of 17.
        val span = end.second - src.second
        if (span > MAX_COPIES) {
            return PlanResult.Err("单次复制上限 $MAX_COPIES 箱，本次 $span 箱")
        }
        // 结束箱号已在基线范围内则禁止复制
        if (atOrBelow(endBoxNo, baseline)) {
            // The message shows the baseline untrimmed, exactly as it was passed in.
            return PlanResult.Err(
                "结束箱号 ${endBoxNo?.trim()} 已在本机记录中（基线 $baseline），禁止复制"
            )
        }
        // Width comes from the source, so end "NYBO-21" with source "NYBO-0004" still formats to
        // four digits. The span is at most 100 here, so toInt cannot overflow.
        return PlanResult.Ok(src.first, src.third, src.second, end.second, span.toInt())
    }
}

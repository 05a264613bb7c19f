/*
 * Cleans scanner input: normalizeScanned strips a symbology prefix and keeps only letters, digits
 * and hyphens, and normalize and its aliases uppercase that result and turn a blank result into
 * null.
 */
package com.talbelix.tjpz.domain

object TrackingRuleEngine {
    fun normalize(raw: String?): String? {
        val value = normalizeScanned(raw).value.uppercase()
        return value.ifBlank { null }
    }

    fun normalizeLocationCode(raw: String?): String? = normalize(raw)

    data class NormalizeResult(val value: String, val dirty: Boolean)

    /**
     * dirty is true only when a dropped character is outside SILENT_BARCODE_CHARS, so "AB#1" gives
     * "AB1" marked dirty, while "AB 1" gives "AB1" clean.
     */
    fun normalizeScanned(raw: String?): NormalizeResult {
        var s = raw.orEmpty()

        // 去掉扫码枪附带的码制标识前缀（形如 "]C1"）
        if (s.length >= 3 && s[0] == ']' && s[1].isLetter() && (s[2].isLetter() || s[2].isDigit())) {
            s = s.substring(3)
        }

        val sb = StringBuilder(s.length)
        var dirty = false
        for (c in s) {
            if (isAllowedChar(c)) sb.append(c)
            else if (c !in SILENT_BARCODE_CHARS) dirty = true
        }
        return NormalizeResult(sb.toString(), dirty)
    }

    private val SILENT_BARCODE_CHARS = setOf(' ', '[', ']', '\u001d', '\u001e', '\u0004')

    private fun isAllowedChar(c: Char): Boolean =
        c in 'A'..'Z' || c in 'a'..'z' || c in '0'..'9' || c == '-'

    /**
     * The prefix checks ignore case, so "x00ABCDEFG" (10 chars) matches, and an "LPN" value needs
     * at least 12 characters.
     */
    fun isSkuLike(v: String): Boolean {
        return (v.startsWith("X00", ignoreCase = true) && v.length == 10) ||
            (v.startsWith("LPN", ignoreCase = true) && v.length > 11)
    }

    fun normalizeCustomerCode(raw: String?): String? = normalize(raw)
}

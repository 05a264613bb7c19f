/*
 * Builds detail-row keys from a base id. The location summary appends "-loc", and the per-SKU key
 * appends the SKU when the result fits within LIMIT characters.
 */
package com.talbelix.tjpz.domain

import java.security.MessageDigest

/**
 * 明细主键长度上限 64：
 * 库位汇总 = `base-loc`；SKU = `base-loc-sku`，过长时用短哈希。
 */
object AsnScanUuid {
    const val LIMIT = 64

    fun loc(base: String): String = "$base-loc"

    fun locSku(base: String, sku: String): String {
        val direct = "$base-loc-$sku"
        if (direct.length <= LIMIT) return direct
        // The same SKU always gives the same 12-hex-character suffix, so the fallback key is
        // stable across calls.
        return "$base-loc-${shortHash(sku)}"
    }

    private fun shortHash(s: String): String {
        val md = MessageDigest.getInstance("SHA-256")
        val digest = md.digest(s.toByteArray(Charsets.UTF_8))
        return digest.joinToString("") { "%02x".format(it) }.take(12)
    }
}

/*
 * Holds one customer match for listing, where display adds the matched alias when present.
 */
package com.talbelix.tjpz.domain

/**
 * 客户候选项（用于列表展示与点选）。
 * display 输出「编码(别名)」或仅「编码」。
 */
data class CustomerCandidate(
    val code: String,
    val companyName: String,
    val matchedAlias: String? = null
) {
    val display: String get() = if (matchedAlias != null) "$code($matchedAlias)" else code
}

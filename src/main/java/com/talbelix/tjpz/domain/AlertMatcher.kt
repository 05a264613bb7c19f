/*
 * Finds alert rules whose match type equals the field's fixed key and whose value equals the
 * scanned tracking number, SKU or customer code, after trimming and upper-casing both sides. The
 * three public functions differ only in the key and the MatchKind they pass to match, so each Hit
 * records which field matched.
 */
package com.talbelix.tjpz.domain

import com.talbelix.tjpz.data.local.PdaAlertRule

/** 按快递单号/SKU/客户代码（去空格、不区分大小写）精确匹配告警规则 */
object AlertMatcher {
    data class Hit(val rule: PdaAlertRule, val kind: MatchKind)
    enum class MatchKind { TRACKING_NO, SKU, CUSTOMER_CODE }

    fun matchTrackingNo(rules: List<PdaAlertRule>, trackingNo: String?): List<Hit> =
        match(rules, "tracking_no", trackingNo, MatchKind.TRACKING_NO)

    fun matchSku(rules: List<PdaAlertRule>, sku: String?): List<Hit> =
        match(rules, "sku", sku, MatchKind.SKU)

    fun matchCustomerCode(rules: List<PdaAlertRule>, customerCode: String?): List<Hit> =
        match(rules, "customer_code", customerCode, MatchKind.CUSTOMER_CODE)

    private fun match(
        rules: List<PdaAlertRule>,
        type: String,
        value: String?,
        kind: MatchKind,
    ): List<Hit> {
        // Null, empty or whitespace-only input returns no hits, even if a rule has a blank value.
        if (value.isNullOrBlank()) return emptyList()
        val v = value.trim().uppercase()
        // For example, " abc1 " and a rule value "ABC1" both normalise to "ABC1" and match.
        // Duplicate rules each yield their own Hit, in list order.
        return rules.filter { rule ->
            rule.matchType == type && rule.matchValue.trim().uppercase() == v
        }.map { Hit(it, kind) }
    }
}

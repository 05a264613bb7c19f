/*
 * Builds customer matches from cached customer codes and aliases, splits composite "code(SKU)"
 * input, and picks a single exact local hit. The candidates and exact functions read the same two
 * lists and keep no state between calls. Customer rows supply company names for hits that come
 * from aliases. parseComposite returns an uppercased code that can be used as the keyword for the
 * matching calls.
 */
package com.talbelix.tjpz.domain

import com.talbelix.tjpz.data.local.CachedCustomerAlias
import com.talbelix.tjpz.data.local.CachedCustomerCode

/** 客户两层匹配的纯函数（无 Android 依赖） */
object CustomerMatcher {

    /**
     * 两层候选集：①客户编号/公司名经 [CustomerEnCode.matches] 命中 → 客户编号；
     * ②客户别名包含关键字（大小写敏感）→ 客户编号。
     * [upKw] 为大写映射关键字。结果顺序：客户层（编号升）在前、别名层（别名升）在后；同一编号
     * 可重复出现。
     */
    fun candidates(
        customers: List<CachedCustomerCode>,
        aliases: List<CachedCustomerAlias>,
        upKw: String,
    ): List<CustomerCandidate> {
        // A blank keyword returns early, so whitespace never matches every alias through contains.
        if (upKw.isBlank()) return emptyList()
        // If a code appears more than once, associate keeps the last row's company name.
        val companyByCode = customers.associate { it.code to it.companyName }
        val direct = customers
            .filter { CustomerEnCode.matches(it.code, it.companyName, upKw) }
            .map { CustomerCandidate(code = it.code, companyName = it.companyName) }
            .sortedBy { it.code }
        // Here contains is case-sensitive and does not uppercase the keyword itself, so an alias
        // stored in lowercase does not match an uppercase keyword.
        val viaAlias = aliases
            .filter { it.aliasValue.contains(upKw) }
            .sortedBy { it.aliasValue }
            .map {
                // An alias whose customer code is not in the customer list still yields a
                // candidate, with an empty company name.
                CustomerCandidate(
                    code = it.customerCode,
                    companyName = companyByCode[it.customerCode].orEmpty(),
                    matchedAlias = it.aliasValue,
                )
            }
        // Nothing is removed as a duplicate, so a customer that matches directly and through an
        // alias appears in both layers.
        return direct + viaAlias
    }

    /** 复合格式 `CODE(SKU)`：编号/SKU 均由大写字母、数字或连字符组成 */
    private val COMPOSITE = Regex("""^([A-Z0-9-]+)\(([A-Z0-9-]+)\)$""")

    /** 拆复合输入（去空白并转大写）：复合 → (编号, SKU)；否则 → (整段, null)。 */
    fun parseComposite(raw: String?): Pair<String, String?> {
        val v = raw?.trim()?.uppercase().orEmpty()
        // Example: " ab1(x-2) " becomes ("AB1", "X-2"), "AB1" becomes ("AB1", null), and null
        // becomes ("", null).
        val m = COMPOSITE.matchEntire(v) ?: return v to null
        return m.groupValues[1] to m.groupValues[2]
    }

    /**
     * 本地精确命中：先别名全等（忽略大小写），再编号全等（忽略大小写）；
     * 关键字全为字母时再按简码 [CustomerEnCode.of] 全等，多个命中取 customerId 最小者。
     */
    fun exact(
        customers: List<CachedCustomerCode>,
        aliases: List<CachedCustomerAlias>,
        upKw: String,
    ): CustomerCandidate? {
        // The keyword is trimmed and uppercased again, so raw input also works.
        val kw = upKw.trim().uppercase()
        if (kw.isEmpty()) return null
        // Alias hits take priority over code hits, and the first matching alias in list order
        // wins.
        aliases.firstOrNull { it.aliasValue.equals(kw, ignoreCase = true) }?.let { a ->
            return CustomerCandidate(
                code = a.customerCode,
                companyName = customers.firstOrNull { it.code == a.customerCode }?.companyName.orEmpty(),
                matchedAlias = a.aliasValue,
            )
        }
        customers.firstOrNull { it.code.equals(kw, ignoreCase = true) }?.let { c ->
            return CustomerCandidate(code = c.code, companyName = c.companyName)
        }
        // Only keywords made entirely of letters A to Z reach this step: "ABC" qualifies, but
        // "AB1" does not.
        if (kw.all { it in 'A'..'Z' }) {
            // A missing or non-numeric customerId ranks as Long.MAX_VALUE, and minByOrNull keeps
            // the first of several equal ids. The keyword is reported as matchedAlias.
            customers.filter { CustomerEnCode.of(it.code).equals(kw, ignoreCase = true) }
                .minByOrNull { it.customerId?.toLongOrNull() ?: Long.MAX_VALUE }
                ?.let { return CustomerCandidate(code = it.code, companyName = it.companyName, matchedAlias = kw) }
        }
        return null
    }
}

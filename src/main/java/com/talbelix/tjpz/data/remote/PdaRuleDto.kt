/*
 * Pairs a numeric id with a match type, match value and message, all required.
 */
package com.talbelix.tjpz.data.remote

data class PdaRuleDto(
    val id: Long,
    val matchType: String,
    val matchValue: String,
    val message: String
)

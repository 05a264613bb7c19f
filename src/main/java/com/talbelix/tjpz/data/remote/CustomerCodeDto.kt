/*
 * Pairs a customer id and code with its company name; all three are required.
 */
package com.talbelix.tjpz.data.remote

data class CustomerCodeDto(
    val id: String,
    val code: String,
    val companyName: String
)

/*
 * Room row caching one customer by code; CacheDao.customers returns these rows sorted by
 * companyName.
 */
package com.talbelix.tjpz.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "cached_customer_code")
data class CachedCustomerCode(
    @PrimaryKey val code: String,
    val companyName: String,
    val customerId: String?,
    val updatedAt: Long
)

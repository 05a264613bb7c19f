/*
 * Room row mapping one alias string to one customer code, keyed by the alias.
 */
package com.talbelix.tjpz.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "cached_customer_alias")
data class CachedCustomerAlias(
    @PrimaryKey val aliasValue: String,
    val customerCode: String,        // 映射到的项目号
    val seq: Long
)

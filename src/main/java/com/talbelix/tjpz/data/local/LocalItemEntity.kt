/*
 * Defines a Room table row for one item of a package, holding its SKU, quantity, order position
 * and an optional location.
 */
package com.talbelix.tjpz.data.local

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Indexing packageId lets queries that select a package's items avoid scanning the whole table.
 */
@Entity(tableName = "local_item", indices = [Index("packageId")])
data class LocalItemEntity(
    @PrimaryKey val id: String,
    val packageId: String,
    val sku: String,
    val qty: Int,
    val seq: Int = 0,
    val remark: String?,
    val locationCode: String?,
    val locationOverwrite: Boolean = false
)

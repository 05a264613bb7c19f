/*
 * Defines a Room table row for one captured media file of a package, with an optional item link
 * and its sync and deletion state.
 */
package com.talbelix.tjpz.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * No index is declared, so lookups by packageId or itemId scan the whole table.
 */
@Entity(tableName = "local_media")
data class LocalMediaEntity(
    @PrimaryKey val id: String,
    val packageId: String,
    var itemId: String?,
    var type: String,
    val filePath: String,
    var remark: String?,
    val takenAt: Long,
    var durationMs: Long?,
    var fileSize: Long,
    var synced: Boolean,
    var syncedAt: Long?,
    var pendingDelete: Boolean = false,
    var seq: Int = 0
)

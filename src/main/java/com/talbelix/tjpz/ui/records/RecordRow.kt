/*
 * Pairs one local package with counts of its items, photos and videos.
 */
package com.talbelix.tjpz.ui.records

import com.talbelix.tjpz.data.local.LocalPackageEntity

data class RecordRow(
    val pkg: LocalPackageEntity,
    val itemCount: Int,
    val photoCount: Int,
    val videoCount: Int,
)

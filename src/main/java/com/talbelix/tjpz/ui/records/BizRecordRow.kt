/*
 * Holds one local package with its item, photo and video counts.
 */
package com.talbelix.tjpz.ui.records

import com.talbelix.tjpz.data.local.LocalPackageEntity

data class BizRecordRow(
    val pkg: LocalPackageEntity,
    val itemCount: Int,
    val photoCount: Int,
    val videoCount: Int,
)

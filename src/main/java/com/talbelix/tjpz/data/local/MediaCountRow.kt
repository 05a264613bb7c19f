/*
 * One grouped result of countsByPackage, with cnt media rows per package and type.
 */
package com.talbelix.tjpz.data.local

data class MediaCountRow(val packageId: String, val type: String, val cnt: Int)

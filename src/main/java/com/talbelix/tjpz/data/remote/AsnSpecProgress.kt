/*
 * Counts for one spec key, each defaulting to zero when absent.
 */
package com.talbelix.tjpz.data.remote

data class AsnSpecProgress(
    val specKey: String? = null,
    val total: Int = 0,
    val committed: Int = 0,
    val held: Int = 0,
    val display: Int = 0,
)

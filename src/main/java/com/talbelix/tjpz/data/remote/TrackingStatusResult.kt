/*
 * Holds a tracking lookup result; absent fields default to false or null.
 */
package com.talbelix.tjpz.data.remote

data class TrackingStatusResult(
    val exists: Boolean = false,
    val processed: Boolean = false,
    val omsPushStatus: String? = null,
)

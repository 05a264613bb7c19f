/*
 * Reports whether a deletion happened; reason and message default to null.
 */
package com.talbelix.tjpz.data.remote

data class DeleteFromPdaResult(
    val deleted: Boolean,
    val reason: String? = null,
    val message: String? = null,
)

/*
 * Result row pairing a package id with its item count.
 */
package com.talbelix.tjpz.data.local

data class ItemCountRow(
    val packageId: String,
    val cnt: Int
)

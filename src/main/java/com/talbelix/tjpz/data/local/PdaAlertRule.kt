/*
 * Stored pda_alert_rule row that pairs a matchType and matchValue with a message. An id of 0 lets
 * Room assign the key.
 */
package com.talbelix.tjpz.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "pda_alert_rule")
data class PdaAlertRule(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val matchType: String,
    val matchValue: String,
    val message: String,
)

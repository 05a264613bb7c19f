/*
 * Bundles one device's report: device id and report date are required, the three counts default to
 * zero, and the other text fields default to null.
 */
package com.talbelix.tjpz.data.remote

data class PdaHealthPayload(
    val deviceId: String,
    val deviceName: String? = null,
    val reportDate: String,
    val lastSuccessAt: String? = null,
    val failedCount: Int = 0,
    val pendingCount: Int = 0,
    val draftCount: Int = 0,
    val anomaly: String? = null,
    val alertAnomaly: String? = null,
    val version: String? = null
)

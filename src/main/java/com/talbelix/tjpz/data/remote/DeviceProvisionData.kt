/*
 * Holds relay and warehouse strings that default to empty, plus an expiry that defaults to null.
 */
package com.talbelix.tjpz.data.remote

data class DeviceProvisionData(
    val relayBase: String = "",
    val relayName: String = "",
    val warehouse: String = "",
    val expiresAt: String? = null
)

/*
 * Wraps the device identifier, the only field of this request.
 */
package com.talbelix.tjpz.data.remote

data class DeviceAutoLoginRequest(
    val deviceId: String
)

/*
 * Pairs a key string with a device id; neither may be null.
 */
package com.talbelix.tjpz.data.remote

data class DeviceLoginRequest(val key: String, val deviceId: String)

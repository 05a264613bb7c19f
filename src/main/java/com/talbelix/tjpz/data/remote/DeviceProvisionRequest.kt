/*
 * Wraps one required device id string as its only value.
 */
package com.talbelix.tjpz.data.remote

data class DeviceProvisionRequest(val deviceId: String)

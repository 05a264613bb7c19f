/*
 * Writes the supplied ID under the device ID key when run as a DataStore edit, replacing any
 * stored value.
 */
package com.talbelix.tjpz.data.remote

import androidx.datastore.preferences.core.MutablePreferences

/** 写入设备 ID */
private class GetOrCreateDeviceIdEdit(
    private val appPrefs: AppPrefs,
    private val id: String
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(p: MutablePreferences) {
        p[appPrefs.KEY_DEVICE_ID] = id
    }
}

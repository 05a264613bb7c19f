/*
 * Stores the given mode string under the device mode key when applied as a preferences edit,
 * overwriting the old mode.
 */
package com.talbelix.tjpz.data.remote

import androidx.datastore.preferences.core.MutablePreferences

private class SetDeviceModeEdit(
    private val appPrefs: AppPrefs,
    private val mode: String
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(p: MutablePreferences) {
        p[appPrefs.KEY_DEVICE_MODE] = mode
    }
}

/*
 * Turns each stored preferences snapshot into its device mode value, so collectors see every
 * upstream change.
 */
package com.talbelix.tjpz.data.remote

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** 从偏好设置中取 deviceMode 的映射流 */
class DeviceModeFlow(
    private val flow: Flow<Preferences>,
    private val prefs: AppPrefs,
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        // Emits null while the key is unset; equal values repeat because nothing filters
        // duplicates.
        flow.collect { preferences ->
            collector.emit(preferences[prefs.KEY_DEVICE_MODE])
        }
    }
}

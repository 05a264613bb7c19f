/*
 * Turns each stored preferences snapshot into its server base value, so collectors see every
 * upstream change.
 */
package com.talbelix.tjpz.data.remote

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** 从偏好设置中取 serverBase 的映射流 */
class ServerBaseFlow(
    private val flow: Flow<Preferences>,
    private val prefs: AppPrefs,
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        // Emits null while the key is unset; equal values repeat because nothing filters
        // duplicates.
        flow.collect { preferences ->
            collector.emit(preferences[prefs.KEY_SERVER_BASE])
        }
    }
}

/*
 * For each preference snapshot, passes the KEY_RELAY_KEY string to the wrapped collector in
 * arrival order.
 */
package com.talbelix.tjpz.data.remote

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class RelayKeyFlowCollector(
    private val downstream: FlowCollector<String?>,
    private val prefs: AppPrefs
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // An absent key is emitted as null, so downstream sees every snapshot.
        downstream.emit(value[prefs.KEY_RELAY_KEY])
    }
}

/*
 * Turns preference snapshots into KEY_RELAY_KEY values; the lookup happens in
 * RelayKeyFlowCollector.
 */
package com.talbelix.tjpz.data.remote

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class RelayKeyFlow(
    private val upstream: Flow<Preferences>,
    private val prefs: AppPrefs
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        // Each collect call wraps its own collector, so separate collections stay independent.
        upstream.collect(RelayKeyFlowCollector(collector, prefs))
    }
}

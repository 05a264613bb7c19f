/*
 * Exposes the stored token as a flow by mapping each preferences snapshot from the source flow to
 * its token entry.
 */
package com.talbelix.tjpz.data.remote

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** token */
internal class TokenFlow(
    private val source: Flow<Preferences>,
    private val appPrefs: AppPrefs
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        // Emits null when no token is stored; every upstream snapshot yields an emission, even
        // when the token has not changed.
        source.collect { p -> collector.emit(p[appPrefs.KEY_TOKEN]) }
    }
}

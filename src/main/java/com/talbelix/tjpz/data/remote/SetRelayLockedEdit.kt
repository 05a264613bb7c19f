/*
 * Sets or clears the relay locked flag as a preferences edit.
 */
package com.talbelix.tjpz.data.remote

import androidx.datastore.preferences.core.MutablePreferences

private class SetRelayLockedEdit(
    private val locked: Boolean,
    private val appPrefs: AppPrefs
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(p: MutablePreferences) {
        // Only the locked state is written, as "1"; unlocking removes the key instead of storing a
        // false value.
        if (locked) p[appPrefs.KEY_RELAY_LOCKED] = "1" else p.remove(appPrefs.KEY_RELAY_LOCKED)
    }
}

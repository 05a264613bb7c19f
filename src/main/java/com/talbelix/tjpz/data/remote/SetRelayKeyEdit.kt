/*
 * Saves or clears the relay key as a preferences edit.
 */
package com.talbelix.tjpz.data.remote

import androidx.datastore.preferences.core.MutablePreferences

private class SetRelayKeyEdit(
    private val key: String,
    private val appPrefs: AppPrefs
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(p: MutablePreferences) {
        // A blank key removes the entry instead of storing whitespace; otherwise the trimmed key
        // is saved, so " ab " becomes "ab".
        if (key.isBlank()) p.remove(appPrefs.KEY_RELAY_KEY) else p[appPrefs.KEY_RELAY_KEY] = key.trim()
    }
}

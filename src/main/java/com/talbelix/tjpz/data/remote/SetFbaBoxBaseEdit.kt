/*
 * Saves a box number under a key chosen by the caller, as a preferences edit.
 */
package com.talbelix.tjpz.data.remote

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences

private class SetFbaBoxBaseEdit(
    private val key: Preferences.Key<String>,
    private val boxNo: String
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(p: MutablePreferences) {
        // Surrounding whitespace is dropped before saving, so " 12 " is stored as "12".
        p[key] = boxNo.trim()
    }
}

/*
 * Applies the adaptive display on or off setting as a preferences edit.
 */
package com.talbelix.tjpz.data.remote

import androidx.datastore.preferences.core.MutablePreferences

private class SetDisplayAdaptiveEdit(
    private val enabled: Boolean,
    private val appPrefs: AppPrefs
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(p: MutablePreferences) {
        // Enabling removes the key, so only the disabled state is ever written, as "0".
        if (enabled) p.remove(appPrefs.KEY_DISP_ADAPTIVE) else p[appPrefs.KEY_DISP_ADAPTIVE] = "0"
    }
}

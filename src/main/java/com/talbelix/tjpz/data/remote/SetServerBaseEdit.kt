/*
 * Stores the given server base string under the server base key as a preferences edit, replacing
 * any stored value as given, with no trimming or checks.
 */
package com.talbelix.tjpz.data.remote

import androidx.datastore.preferences.core.MutablePreferences

/** 保存服务器地址 */
private class SetServerBaseEdit(
    private val appPrefs: AppPrefs,
    private val base: String
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(p: MutablePreferences) {
        p[appPrefs.KEY_SERVER_BASE] = base
    }
}

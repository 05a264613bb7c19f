/*
 * Writes the supplied alias sequence string under the alias sequence key as a DataStore edit,
 * replacing any stored value.
 */
package com.talbelix.tjpz.data.remote

import androidx.datastore.preferences.core.MutablePreferences

/** 写入别名序号 */
private class SetAliasSeqEdit(
    private val appPrefs: AppPrefs,
    private val next: String
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(p: MutablePreferences) {
        p[appPrefs.KEY_ALIAS_SEQ] = next
    }
}

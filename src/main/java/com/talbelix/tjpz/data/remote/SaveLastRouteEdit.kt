package com.talbelix.tjpz.data.remote

import androidx.datastore.preferences.core.MutablePreferences

/** 保存上次路由；路由为空时一并清除父路由 */
private class SaveLastRouteEdit(
    private val route: String?,
    private val appPrefs: AppPrefs,
    private val parent: String?
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(p: MutablePreferences) {
        // A null or blank route clears both keys, so a parent never outlives its route.
        if (route.isNullOrBlank()) {
            p.remove(appPrefs.KEY_LAST_ROUTE)
            p.remove(appPrefs.KEY_LAST_PARENT)
        } else {
            p[appPrefs.KEY_LAST_ROUTE] = route
            // A blank parent removes any older one.
            if (parent.isNullOrBlank()) p.remove(appPrefs.KEY_LAST_PARENT) else p[appPrefs.KEY_LAST_PARENT] = parent
        }
    }
}

package com.talbelix.tjpz.data.local

/**
 * Forgets the process-wide database, so the next test opens its own in its own data folder. It is not closed: work
 * the app still has in flight may finish on it.
 */
fun resetDatabase() {
    AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
}

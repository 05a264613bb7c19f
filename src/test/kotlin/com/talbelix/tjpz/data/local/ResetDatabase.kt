package com.talbelix.tjpz.data.local

/** Closes the process-wide database and forgets it, so the next test starts on an empty one. */
fun resetDatabase() {
    val f = AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
    (f.get(null) as AppDatabase?)?.close()
    f.set(null, null)
}

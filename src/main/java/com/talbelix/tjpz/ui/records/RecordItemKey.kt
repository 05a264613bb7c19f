package com.talbelix.tjpz.ui.records

/**
 * Returns null for every key. The argument is never read.
 */
private fun RecordItemKey(key: Any?): Any? = null

package com.talbelix.tjpz.ui.records

/**
 * Returning null for every item gives all items the same content type.
 */
object NullItemType : (Any) -> Nothing? {
    override fun invoke(it: Any): Nothing? = null
}

package com.talbelix.tjpz.ui.records

class BizRecordsItemKey(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    /**
     * The index must be within items. The key comes from the item at that position.
     */
    override fun invoke(index: Int) = key(items[index])
}

package com.talbelix.tjpz.ui.records

class BizRecordsItemContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    /**
     * This uses the same index lookup as the key, so an out-of-range index throws.
     */
    override fun invoke(index: Int) = contentType(items[index])
}

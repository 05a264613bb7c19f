/*
 * Returns the remark field's cursor index, always within 0..newText.length.
 */
package com.talbelix.tjpz.domain

/** 多媒体录制页备注输入的光标规则：文本未变时保留（并夹紧）原光标，否则移到末尾。 */
object MediaRemarkCursor {

    fun resolve(oldText: String, oldCursor: Int, newText: String): Int =
        if (oldText == newText) {
            // Example: an old cursor of 9 on five-character text becomes 5.
            oldCursor.coerceIn(0, newText.length)
        } else {
            newText.length
        }
}

/*
 * Holds shared scan-row sizes in dp and font sizes in sp; highlighted rows use the larger 20 sp
 * text.
 */
package com.talbelix.tjpz.ui.common

import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** 扫码输入行的统一尺寸：行高、输入框高、外边距与字号（高亮行放大）。 */
object ScanFieldSpec {
    val MinRowHeight = 56.dp
    val MinFieldHeight = 52.dp
    val OuterPaddingV = 2.dp
    val TextSizeNormal = 16.sp
    val TextSizeHighlight = 20.sp
}

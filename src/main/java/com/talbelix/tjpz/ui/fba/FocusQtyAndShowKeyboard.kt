/*
 * Suspend helper, run from ItemRowQtyContent's LaunchedEffect; leaving composition during the wait
 * cancels it.
 */
package com.talbelix.tjpz.ui.fba

import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController
import kotlinx.coroutines.delay

/** 延迟 250ms 后让件数输入框获取焦点并弹出软键盘 */
internal suspend fun focusQtyAndShowKeyboard(
    qtyFocus: FocusRequester,
    kbCtl: SoftwareKeyboardController?
) {
    delay(250)
    qtyFocus.requestFocus()
    // With a null controller, focus is still set.
    kbCtl?.show()
}

/*
 * Suspend helper that must run in a coroutine; cancelling it during the wait skips both steps.
 */
package com.talbelix.tjpz.ui.fba

import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController
import kotlinx.coroutines.delay

/** 延迟 250ms 后让结束箱号输入框获取焦点并弹出软键盘 */
internal suspend fun focusEndBoxAndShowKeyboard(
    endBoxFocus: FocusRequester,
    kbCtl: SoftwareKeyboardController?
) {
    delay(250)
    endBoxFocus.requestFocus()
    // With a null controller, focus still moves but no keyboard appears.
    kbCtl?.show()
}

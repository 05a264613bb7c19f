package com.talbelix.tjpz.ui.register

import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController
import kotlinx.coroutines.delay

private suspend fun focusQuantityField(
    qtyFocus: FocusRequester,
    kbCtl: SoftwareKeyboardController?
) {
    delay(250)
    qtyFocus.requestFocus()
    // A null kbCtl skips showing the keyboard; focus still moves.
    kbCtl?.show()
}

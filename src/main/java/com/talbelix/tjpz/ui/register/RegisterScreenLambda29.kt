/*
 * Stores the register screen's text values, callbacks, enabled flag and two Int values when built,
 * then on each invoke passes them, with the given Composer and Int, to registerScreenBody29.
 */
package com.talbelix.tjpz.ui.register

import androidx.compose.runtime.Composer
import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function1
import kotlin.jvm.functions.Function2

class RegisterScreenLambda29(
    private val phone: String,
    private val code: String,
    private val onPhoneChange: Function1<String?, Unit>,
    private val onCodeChange: Function1<String?, Unit>,
    private val enabled: Boolean,
    private val onSendCode: Function0<Unit>,
    private val onSubmit: Function0<Unit>,
    private val onTabSelected: Function1<EntryTab, Unit>,
    private val changed: Int,
    private val changed1: Int
) : Function2<Composer, Int, Unit> {

    override fun invoke(p1: Composer, p2: Int) {
        // Captured values go first, in constructor order, and the call's own Composer and Int go
        // last.
        registerScreenBody29(phone, code, onPhoneChange, onCodeChange, enabled, onSendCode, onSubmit, onTabSelected, changed, changed1, p1, p2)
    }
}

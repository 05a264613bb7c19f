/*
 * Holds the same kinds of values as RegisterScreenLambda29 plus an options list, and forwards
 * them, with the Composer and Int it is called with, to registerScreenBody35.
 */
package com.talbelix.tjpz.ui.register

import androidx.compose.runtime.Composer
import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function1
import kotlin.jvm.functions.Function2

class RegisterScreenLambda35(
    private val phone: String,
    private val code: String,
    private val onPhoneChange: Function1<String?, Unit>,
    private val enabled: Boolean,
    private val onCodeChange: Function1<String?, Unit>,
    private val onSendCode: Function0<Unit>,
    private val onSubmit: Function0<Unit>,
    private val options: List<*>,
    private val onTabSelected: Function1<EntryTab, Unit>,
    private val changed: Int,
    private val changed1: Int
) : Function2<Composer, Int, Unit> {

    override fun invoke(p1: Composer, p2: Int) {
        // Here enabled comes before onCodeChange, unlike in RegisterScreenLambda29, so any
        // reordering must keep this call in step with registerScreenBody35's parameters.
        registerScreenBody35(phone, code, onPhoneChange, enabled, onCodeChange, onSendCode, onSubmit, options, onTabSelected, changed, changed1, p1, p2)
    }
}

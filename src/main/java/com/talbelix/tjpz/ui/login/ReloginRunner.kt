package com.talbelix.tjpz.ui.login

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.talbelix.tjpz.TjpzApp

private class ReloginRunner(
    private val app: TjpzApp,
    private val onLoggedIn: () -> Unit,
    private val context: Context,
    private val retrying: MutableState<Boolean>,
    private val bound: MutableState<Boolean>,
) {
    /**
     * retrying stays true for the whole relogin attempt, and every result branch resets it to
     * false.
     */
    suspend operator fun invoke() {
        retrying.value = true
        when (app.attemptDeviceRelogin()) {
            TjpzApp.DeviceReloginResult.SUCCESS -> {
                onLoggedIn()
                retrying.value = false
            }
            // A rejected binding is cleared from prefs and bound is set false.
            TjpzApp.DeviceReloginResult.BINDING_REJECTED -> {
                app.prefs().clearBinding()
                bound.value = false
                retrying.value = false
            }
            TjpzApp.DeviceReloginResult.NETWORK_FAIL -> {
                Toast.makeText(context, "仍连接失败，请检查网络", Toast.LENGTH_SHORT).show()
                retrying.value = false
            }
        }
    }
}

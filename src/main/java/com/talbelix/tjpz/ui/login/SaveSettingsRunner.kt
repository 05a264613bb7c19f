package com.talbelix.tjpz.ui.login

import androidx.compose.runtime.MutableState
import com.talbelix.tjpz.TjpzApp

private class SaveSettingsRunner(
    private val app: TjpzApp,
    private val mode: String,
    private val serverBase: MutableState<String>,
) {
    suspend operator fun invoke() {
        // The server base is trimmed so stray whitespace is not stored.
        app.prefs().setServerBase(serverBase.value.trim())
        app.prefs().setDeviceMode(mode)
    }
}

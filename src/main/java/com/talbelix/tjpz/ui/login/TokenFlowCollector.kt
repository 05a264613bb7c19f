/*
 * Mirrors each emitted nullable token into Compose state: a presence flag, then a loaded flag.
 */
package com.talbelix.tjpz.ui.login

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

private class TokenFlowCollector(
    private val hasToken: MutableState<Boolean>,
    private val tokenLoaded: MutableState<Boolean>,
) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        hasToken.value = value != null
        // Set even for a null value, and only after hasToken.
        tokenLoaded.value = true
    }
}

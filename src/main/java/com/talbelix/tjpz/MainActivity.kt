package com.talbelix.tjpz

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import com.talbelix.tjpz.ui.TjpzNavHost
import com.talbelix.tjpz.ui.theme.TjpzTheme

/** 唯一的 Activity：承载整个 Compose 界面（主题 + 导航）。 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val prefs = (application as TjpzApp).prefs()
        setContent {
            // Adaptive display is on until the stored setting says otherwise.
            val adaptive by produceState(true) { value = prefs.isDisplayAdaptive() }
            TjpzTheme(adaptiveEnabled = adaptive) { TjpzNavHost() }
        }
    }
}

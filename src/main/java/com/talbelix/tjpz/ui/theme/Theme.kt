/*
 * Defines the app's light color palette and a theme composable that wraps content in MaterialTheme
 * under a density scaled to the window size. A layout listener copies the view's size into state,
 * and each change recomputes the scale through TjpzDisplay.fitScaleDp. That scale multiplies the
 * outer density in a replaced LocalDensity, so every dp and sp size in content grows or shrinks
 * together.
 */
package com.talbelix.tjpz.ui.theme

import android.view.View
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize

val TjpzRed = Color(0xFFD93025)
val TjpzRedDark = Color(0xFFB3261E)
val TjpzBg = Color(0xFFF5F6F8)
val TjpzSurface = Color(0xFFFFFFFF)
val TjpzText = Color(0xFF1F2329)
val TjpzMuted = Color(0xFF7A828C)
val TjpzLine = Color(0xFFE3E6EA)
val LockRed = Color(0xFFFFEBEE)

/**
 * Only the listed roles are overridden; every other role keeps the lightColorScheme defaults.
 */
private val LightColors: ColorScheme = lightColorScheme(
    primary = TjpzRed,
    onPrimary = Color.White,
    primaryContainer = Color(0xFFFFDAD6),
    onPrimaryContainer = TjpzRedDark,
    secondary = Color(0xFF5C6BC0),
    background = TjpzBg,
    onBackground = TjpzText,
    surface = TjpzSurface,
    onSurface = TjpzText,
    onSurfaceVariant = TjpzMuted,
    outline = TjpzLine,
)

@Composable
fun TjpzTheme(adaptiveEnabled: Boolean = true, content: @Composable () -> Unit) {
    // 按当前窗口尺寸与基线之比取倍率，整体缩放 Density；
    // 关闭时 scale 恒为 1f，注入的 Density 与外围等价。
    val base = LocalDensity.current
    val view = LocalView.current
    // Seeded from the view's current size, which can be 0x0 before the first layout, in which case
    // fitScaleDp returns 1f until the listener reports real bounds.
    var winSizePx by remember(view) { mutableStateOf(IntSize(view.width, view.height)) }
    // 监听布局变化，尺寸变化时更新窗口尺寸；view 切换或离开组合时移除监听。
    DisposableEffect(view) {
        val listener = View.OnLayoutChangeListener { _, left, top, right, bottom, _, _, _, _ ->
            val sz = IntSize(right - left, bottom - top)
            // Skips the state write when the bounds are unchanged.
            if (sz != winSizePx) winSizePx = sz
        }
        view.addOnLayoutChangeListener(listener)
        onDispose { view.removeOnLayoutChangeListener(listener) }
    }
    // For example, 1080x2400 px at density 2.625 is about 411x914 dp, giving ratios 1.14 and 1.43,
    // so the minimum 1.14 is capped to 1.1.
    val scale = remember(base.density, winSizePx, adaptiveEnabled) {
        if (!adaptiveEnabled) 1f
        else TjpzDisplay.fitScaleDp(
            winSizePx.width / base.density,
            winSizePx.height / base.density,
        )
    }
    // fontScale is kept, but sp still follows the scale because sp converts through density times
    // fontScale.
    CompositionLocalProvider(
        LocalDensity provides Density(base.density * scale, base.fontScale)
    ) {
        MaterialTheme(colorScheme = LightColors, content = content)
    }
}

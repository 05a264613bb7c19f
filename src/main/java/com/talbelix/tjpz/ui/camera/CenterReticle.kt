/*
 * Draws a camera aiming reticle on a Compose Canvas, with four corner brackets, a cross with an
 * open centre and a small dot, all in one colour that turns green when highlighted. All geometry
 * is recomputed from the canvas size on every draw.
 */
package com.talbelix.tjpz.ui.camera

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.unit.dp

/**
 * 拍照主界面中心「目标扫描」角标瞄准框,只在 UI 层绘制。
 *
 * 角点 ⌐ ¬ L J + 中心十字 + 极小圆点,2dp 近白;[highlighted]=true 时转为绿色。
 * 盒子边长 = 画布宽度 × [RETICLE_BOX_FRACTION]。
 */
const val RETICLE_BOX_FRACTION = 0.55f

private val ReticleIdle = Color.White.copy(alpha = 0.72f)
private val ReticleHot = Color(0xFF22C55E)

@Composable
fun CenterReticle(highlighted: Boolean = false, modifier: Modifier = Modifier) {
    val color = if (highlighted) ReticleHot else ReticleIdle
    Canvas(modifier = modifier) {
        // The box side follows canvas width only. For example, a width of 400px gives box 220,
        // half 110, arm 35.2 and gap 26.4. Height only sets the centre, so on a canvas shorter
        // than 220px the top and bottom brackets fall outside it.
        val box = size.width * RETICLE_BOX_FRACTION
        val half = box / 2f
        val cx = size.width / 2f
        val cy = size.height / 2f
        // The box edges are placed around the centre, not from the canvas origin.
        val l = cx - half
        val t = cy - half
        val r = cx + half
        val b = cy + half
        // 2dp is converted to pixels with the current density, so line thickness keeps its
        // physical size on any screen.
        val stroke = 2.dp.toPx()
        val arm = box * 0.16f   // 角点 L 的臂长
        val gap = box * 0.12f   // 十字中段留白

        // 四角 L
        drawLine(color, Offset(l, t + arm), Offset(l, t), stroke, cap = StrokeCap.Round)
        // Each corner is two lines that share the corner point, so the round caps join without a
        // notch.
        drawLine(color, Offset(l, t), Offset(l + arm, t), stroke, cap = StrokeCap.Round)
        drawLine(color, Offset(r - arm, t), Offset(r, t), stroke, cap = StrokeCap.Round)
        drawLine(color, Offset(r, t), Offset(r, t + arm), stroke, cap = StrokeCap.Round)
        drawLine(color, Offset(l, b - arm), Offset(l, b), stroke, cap = StrokeCap.Round)
        drawLine(color, Offset(l, b), Offset(l + arm, b), stroke, cap = StrokeCap.Round)
        drawLine(color, Offset(r - arm, b), Offset(r, b), stroke, cap = StrokeCap.Round)
        drawLine(color, Offset(r, b), Offset(r, b - arm), stroke, cap = StrokeCap.Round)

        // 中心十字(中段留白)
        drawLine(color, Offset(l, cy), Offset(cx - gap, cy), stroke, cap = StrokeCap.Round)
        drawLine(color, Offset(cx + gap, cy), Offset(r, cy), stroke, cap = StrokeCap.Round)
        drawLine(color, Offset(cx, t), Offset(cx, cy - gap), stroke, cap = StrokeCap.Round)
        drawLine(color, Offset(cx, cy + gap), Offset(cx, b), stroke, cap = StrokeCap.Round)

        // 极小圆点
        drawCircle(color, radius = 2.dp.toPx(), center = Offset(cx, cy))
    }
}

package com.talbelix.tjpz.ui.theme

// 自适应基线与倍率上下限。
object TjpzDisplay {
    /** 基线宽（dp） */
    const val BASELINE_W_DP = 360f
    /** 基线高（dp） */
    const val BASELINE_H_DP = 640f
    /** 倍率下限 */
    const val MIN_SCALE = 0.9f
    /** 倍率上限 */
    const val MAX_SCALE = 1.1f
    /**
     * 按窗口 dp 宽高计算倍率 = [MIN_SCALE, MAX_SCALE] 封顶的 min(宽比, 高比)。
     * 0 或负值返回 1.0。
     */
    fun fitScaleDp(wDp: Float, hDp: Float): Float {
        // A zero or negative size, such as an unmeasured window, gives a neutral scale.
        if (wDp <= 0f || hDp <= 0f) return 1f
        // For example, 320x640 dp gives min(0.889, 1.0) = 0.889, which is raised to 0.9.
        val s = minOf(wDp / BASELINE_W_DP, hDp / BASELINE_H_DP)
        return s.coerceIn(MIN_SCALE, MAX_SCALE)
    }
}

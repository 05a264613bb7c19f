/*
 * Chooses among detected barcodes by their distance from the frame centre, measured in normalised
 * coordinates. Each axis is divided by its own frame dimension, so the centre is (0.5, 0.5).
 * uprightFrameSize gives the width and height to use after a 90 or 270 degree rotation.
 */
package com.talbelix.tjpz.domain

import kotlin.math.sqrt

// 中心判定区半径（归一化坐标）
const val CENTER_ZONE_RADIUS = 0.18

/**
 * 按旋转角度得到的正向画面尺寸：90/270 度时宽高互换。
 */
fun uprightFrameSize(width: Int, height: Int, rotationDegrees: Int): Pair<Int, Int> =
    if (rotationDegrees == 90 || rotationDegrees == 270) height to width else width to height

/** 候选与画面中心的归一化欧氏距离（中心为 (0.5, 0.5)）。 */
fun normalizedCenterDistance(candidate: BarcodeCandidate, frameW: Int, frameH: Int): Double {
    // A non-positive dimension returns MAX_VALUE, so the candidate is never in the centre zone.
    if (frameW <= 0 || frameH <= 0) return Double.MAX_VALUE
    val dx = candidate.centerX.toDouble() / frameW - 0.5
    val dy = candidate.centerY.toDouble() / frameH - 0.5
    // In a 1280x720 frame, a point at (640, 360) gives 0, and the corner (1280, 720) gives about
    // 0.707.
    return sqrt(dx * dx + dy * dy)
}

/** 多码时选最接近画面中心的；空列表返回 null。 */
fun pickNearestToCenter(
    candidates: List<BarcodeCandidate>,
    frameW: Int,
    frameH: Int,
): BarcodeCandidate? = candidates.minByOrNull { normalizedCenterDistance(it, frameW, frameH) }

/** 候选是否在画面中心圆区域内。 */
fun isInCenterZone(
    candidate: BarcodeCandidate,
    frameW: Int,
    frameH: Int,
    radius: Double = CENTER_ZONE_RADIUS,
): Boolean = normalizedCenterDistance(candidate, frameW, frameH) <= radius

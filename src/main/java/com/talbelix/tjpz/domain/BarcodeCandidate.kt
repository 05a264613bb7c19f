package com.talbelix.tjpz.domain

/** 参与中心码判定的候选。 */
data class BarcodeCandidate(
    val centerX: Float,
    val centerY: Float,
    val value: String,
)

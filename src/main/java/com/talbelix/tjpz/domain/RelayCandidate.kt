package com.talbelix.tjpz.domain

/** 一条可发现的中转服务卡片。 */
data class RelayCandidate(
    val id: String = "",
    val name: String = "",
    val base: String = "",
    val key: String = "",
    val samePublicIp: Boolean = false,
)

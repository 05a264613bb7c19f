package com.talbelix.tjpz.data.remote

/**
 * 候选中转站。
 * samePublicIp=true 表示与本机同公网出口。
 */
data class RelayCandidateDto(
    val id: String = "",
    val name: String = "",
    val base: String = "",
    val key: String = "",
    val samePublicIp: Boolean = false,
)

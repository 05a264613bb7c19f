package com.talbelix.tjpz.data.remote

/** 通用的简单结果。 */
data class SimpleOk(
    val ok: Boolean,
    val message: String? = null,
    val status: String? = null,
    val uploadOk: Boolean? = null,
    val base: String? = null,
)

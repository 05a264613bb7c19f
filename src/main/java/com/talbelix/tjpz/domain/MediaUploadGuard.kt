package com.talbelix.tjpz.domain

import com.talbelix.tjpz.data.local.LocalMediaEntity

/**
 * 多媒体上传守卫：损坏文件计数。
 *
 * 判损委托给注入的 [isCorrupt]（参数为文件路径与是否视频）。纯函数：
 * [isCorrupt] 为 lambda，便于 JVM 测试注入替身，无需 Android 依赖。
 */
object MediaUploadGuard {

    const val TYPE_VIDEO = "VIDEO"

    /**
     * The type check ignores case, so "video" counts as video and any other type passes false.
     */
    fun corruptCount(
        medias: List<LocalMediaEntity>,
        isCorrupt: (filePath: String, isVideo: Boolean) -> Boolean,
    ): Int = medias.count { isCorrupt(it.filePath, it.type.equals(TYPE_VIDEO, ignoreCase = true)) }
}

package com.talbelix.tjpz.sync

import com.talbelix.tjpz.data.local.AppDatabase
import java.io.File

// 媒体文件孤儿清扫：仅删 mtime 早于该时长的文件，避开媒体行尚未落库的写入窗口
private const val ORPHAN_MIN_AGE_MS = 60 * 60 * 1000L

/**
 * 媒体文件孤儿清扫：扫描 [mediaDir] 下全部文件，凡不被 [AppDatabase]
 * 任何 `media` 行引用、且 mtime 早于 [ORPHAN_MIN_AGE_MS] 之前的文件即为孤儿。
 * 单文件删除失败不抛出（best-effort）。
 *
 * @return 本次删除的孤儿文件个数；[mediaDir] 不是目录或读取引用路径失败时返回 0。
 */
internal suspend fun sweepOrphanMediaFiles(db: AppDatabase, mediaDir: File): Int {
    if (!mediaDir.isDirectory) return 0
    // 引用集合读入内存；读取失败 → 跳过清扫
    val referenced = runCatching { db.mediaDao().allFilePaths().toHashSet() }.getOrNull()
        ?: return 0
    // Files modified within the last 3,600,000 ms (1 hour) are kept.
    val cutoff = System.currentTimeMillis() - ORPHAN_MIN_AGE_MS
    var removed = 0
    // Only direct children are scanned; subdirectories are skipped, and a null listing deletes
    // nothing.
    for (f in (mediaDir.listFiles() ?: emptyArray())) {
        if (!f.isFile) continue
        // Matching uses absolutePath, so a media row must store the exact absolute path or its
        // file is treated as an orphan.
        if (f.absolutePath in referenced) continue       // 被媒体行引用 → 非孤儿
        if (f.lastModified() > cutoff) continue           // 近 1 小时内修改 → 跳过
        if (runCatching { f.delete() }.getOrDefault(false)) removed++
    }
    return removed
}

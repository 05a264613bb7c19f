/*
 * Deletes stale drafts one at a time and counts only those whose fresh read still shows DRAFT.
 */
package com.talbelix.tjpz.data.local

/**
 * 清理 updatedAt 早于阈值、仍为 DRAFT 的包（连同其文件），返回清理数量。
 */
object DraftSweeper {
    suspend fun sweep(db: AppDatabase, before: Long): Int {
        var cleaned = 0
        for (p in db.packageDao().allDrafts()) {
            // The comparison is strict, so a draft updated exactly at before is kept.
            if (p.updatedAt < before) {
                // 重新读取，确认仍为草稿再删除
                val pkg = db.packageDao().getById(p.id)
                if (pkg != null && pkg.status == "DRAFT") {
                    BoxMediaHelper.deletePackageWithFiles(db, pkg.id)
                    cleaned++
                }
            }
        }
        return cleaned
    }
}

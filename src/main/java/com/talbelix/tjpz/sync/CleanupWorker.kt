/*
 * Runs as a periodic background job that deletes every package the package DAO reports as synced
 * before a three-day cutoff, along with its media, through BoxMediaHelper. It then sweeps the
 * media directory for orphaned files. Any sweep failure is swallowed and counted as zero, so only
 * package deletion can fail the job.
 */
package com.talbelix.tjpz.sync

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.talbelix.tjpz.TjpzApp
import com.talbelix.tjpz.data.local.BoxMediaHelper
import java.io.File

/**
 * 对已同步且超过 3 天的本地包执行清理 ——
 * 删除包记录及其关联媒体文件，随后清扫孤儿媒体文件。
 *
 * 周期 24 小时；由 [SyncWorker.schedule] 注册为独立唯一周期任务。
 */
class CleanupWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val app = applicationContext as TjpzApp
        val db = app.database()
        // Three days is 259,200,000 ms; the trailing 1000L makes the product a Long.
        val cutoff = System.currentTimeMillis() - 3 * 24 * 60 * 60 * 1000L

        // 已同步且早于截止点的包 → 3 天清理
        db.packageDao().syncedBefore(cutoff).forEach { pkg ->
            BoxMediaHelper.deletePackageWithFiles(db, pkg.id)
        }

        // 媒体文件孤儿清扫：磁盘上存在但已无 media 行引用的文件。只删「非 media 表引用」
        // 且「mtime 早于 1 小时」的文件，避开刚写入、媒体行尚未落库的窗口期。
        val swept = runCatching { sweepOrphanMediaFiles(db, File(applicationContext.filesDir, "media")) }
            .getOrDefault(0)
        if (swept > 0) Log.i("CleanupWorker", "已清扫孤儿媒体文件 $swept 个")
        return Result.success()
    }
}

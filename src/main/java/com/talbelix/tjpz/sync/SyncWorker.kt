/*
 * Schedules and runs background sync. schedule registers two unique periodic jobs: a sync every 15
 * minutes that needs a network connection, and a cleanup every 24 hours. triggerNow enqueues a
 * one-off sync under its own name, so it never replaces the periodic job. Each run calls syncOnce
 * with the device model, then stores the success time and the failure count in prefs. After that
 * it sends a health report, and it asks for a retry on any exception.
 */
package com.talbelix.tjpz.sync

import android.content.Context
import android.os.Build
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.talbelix.tjpz.TjpzApp
import java.util.concurrent.TimeUnit

/**
 * 同步 Worker。
 *
 * 周期任务在联网时由 WorkManager 触发，单次执行调用 [SyncRepository.syncOnce]。
 *
 * 一次性任务由 [triggerNow] 立即入队（`ExistingWorkPolicy.REPLACE`）。
 */
class SyncWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val app = applicationContext as TjpzApp
        val repo = app.syncRepository()
        return try {
            // The model string is passed to both syncOnce and the health report so both identify
            // the same device.
            val device = Build.MODEL ?: "phone"
            val summary = repo.syncOnce(device)
            val prefs = app.prefs()
            // A round that syncs no package leaves the previous success time unchanged.
            if (summary.packagesDone > 0) {
                prefs.setLastSyncSuccessAt(System.currentTimeMillis())
            }
            // 记录本轮失败数
            prefs.setLastSyncFailed(summary.failed)

            // 异常判定 + 健康上报：本轮含失败包但无任何成功包时记一条「同步全部失败」异常（非阻塞）。
            val anomaly = if (summary.packagesDone == 0 && summary.failed > 0) "同步全部失败" else null
            // A failed health report is swallowed so it cannot turn a completed sync into a retry.
            runCatching { repo.reportHealthOnce(device, anomaly) }
            Result.success()
        } catch (e: Exception) {
            // This covers exceptions from syncOnce and the prefs writes; WorkManager reschedules
            // the run with backoff.
            Result.retry()
        }
    }

    companion object {
        const val SYNC_WORK = "tjpz-sync"
        const val CLEANUP_WORK = "tjpz-cleanup"
        const val SYNC_NOW_WORK = "tjpz-sync-now"

        /**
         * 注册周期同步 + 周期清理。`KEEP`：已存在同名周期任务时保留既有调度。
         */
        fun schedule(context: Context) {
            val syncRequest = PeriodicWorkRequestBuilder<SyncWorker>(15, TimeUnit.MINUTES)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build(),
                )
                .build()
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                SYNC_WORK, ExistingPeriodicWorkPolicy.KEEP, syncRequest,
            )
            // 每 24 小时清理一次已同步且超过 3 天的本地包
            val cleanupRequest = PeriodicWorkRequestBuilder<CleanupWorker>(24, TimeUnit.HOURS)
                .build()
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                CLEANUP_WORK, ExistingPeriodicWorkPolicy.KEEP, cleanupRequest,
            )
        }

        /**
         * 立即触发一次性同步，不设约束。
         */
        fun triggerNow(context: Context) {
            val request = OneTimeWorkRequestBuilder<SyncWorker>().build()
            // REPLACE cancels any pending or running one-off sync with this name before enqueueing
            // the new one.
            WorkManager.getInstance(context).enqueueUniqueWork(
                SYNC_NOW_WORK, ExistingWorkPolicy.REPLACE, request,
            )
        }
    }
}

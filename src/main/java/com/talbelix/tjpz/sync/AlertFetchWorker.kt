/*
 * Gates each run on a stored token, refreshes alert rules and syncs aliases through the cache
 * repository, then queues the next run. Daily and immediate requests use different unique names,
 * so both can be pending at once, and any run that gets past the token check re-enters the daily
 * chain.
 */
package com.talbelix.tjpz.sync

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.talbelix.tjpz.TjpzApp
import com.talbelix.tjpz.domain.NewYorkClock
import java.util.concurrent.TimeUnit

/**
 * 纽约时间 08:00 拉取等级1提醒规则并同步别名到本地。
 * 无论成败都续排下一次；任何失败都静默。
 */
class AlertFetchWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val app = applicationContext as TjpzApp
        // Without a token the run ends before scheduleDaily, so this run queues no next daily run.
        if (app.prefs().getToken() == null) return Result.success()
        // 任何失败都静默
        runCatching { app.cacheRepository().refreshAlertRules() }
        // Wrapped separately from the rule refresh, so a failed refresh does not skip the alias
        // sync.
        runCatching { app.cacheRepository().syncAliases() }
        scheduleDaily(applicationContext)
        return Result.success()
    }

    companion object {
        const val DAILY_WORK = "tjpz-alert-fetch-daily"

        /** 排到下一个纽约 08:00。 */
        fun scheduleDaily(context: Context) {
            // setInitialDelay below reads this value as milliseconds.
            val delay = NewYorkClock.delayToNext(8, 0)
            val req = OneTimeWorkRequestBuilder<AlertFetchWorker>()
                .setInitialDelay(delay, TimeUnit.MILLISECONDS)
                .build()
            // REPLACE drops any pending request under this name, keeping one queued daily run.
            WorkManager.getInstance(context).enqueueUniqueWork(
                DAILY_WORK, ExistingWorkPolicy.REPLACE, req
            )
        }

        /** 联网后立即拉一次（不等 8 点），之后进入每日 8 点节奏。 */
        fun triggerNow(context: Context) {
            val req = OneTimeWorkRequestBuilder<AlertFetchWorker>()
                .setConstraints(
                    Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
                )
                .build()
            // Waits for connectivity, and its own unique name keeps it from replacing the queued
            // daily run.
            WorkManager.getInstance(context).enqueueUniqueWork(
                "tjpz-alert-fetch-now", ExistingWorkPolicy.REPLACE, req
            )
        }
    }
}

/*
 * Gated on a stored token, each run compares the stored last-fetch date with today's New York
 * date, refetches rules only on a mismatch, reports the outcome through the sync repository and
 * queues the next run under its own unique name.
 */
package com.talbelix.tjpz.sync

import android.content.Context
import android.os.Build
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.talbelix.tjpz.TjpzApp
import com.talbelix.tjpz.domain.NewYorkClock
import java.util.concurrent.TimeUnit

/**
 * 纽约时间 09:00 手机自查提醒链：今天是否已本地拉到规则 → 没有就补拉一次；
 * 每次都上报自查结果，补拉失败时附带错误信息。上报失败静默，之后续排下一次。
 */
class AlertSelfCheckWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val app = applicationContext as TjpzApp
        if (app.prefs().getToken() == null) return Result.success()
        // Build.MODEL may be null, and the report then uses "phone" as the device name.
        val device = Build.MODEL ?: "phone"
        val today = NewYorkClock.today()
        var errorMsg: String? = null
        // A matching date skips the refetch and leaves errorMsg null in the report.
        if (app.prefs().getAlertLastFetchDate() != today) {
            // 今天还没成功拉到 → 补拉一次；仍失败才带 errorMsg 上报
            val ok = app.cacheRepository().refreshAlertRules()
            // A false result from refreshAlertRules is the only path that sets errorMsg.
            if (!ok) errorMsg = "等级1提醒规则拉取失败，请检查设备网络"
        }
        // Sent on every run that passes the token check, whether or not a refetch happened.
        runCatching { app.syncRepository().reportAlertAnomaly(device, errorMsg) }
        scheduleDaily(applicationContext)
        return Result.success()
    }

    companion object {
        const val DAILY_WORK = "tjpz-alert-selfcheck-daily"

        /** 排到下一个纽约 09:00。 */
        fun scheduleDaily(context: Context) {
            val delay = NewYorkClock.delayToNext(9, 0)
            val req = OneTimeWorkRequestBuilder<AlertSelfCheckWorker>()
                .setInitialDelay(delay, TimeUnit.MILLISECONDS)
                .build()
            // REPLACE keeps one pending self-check, and this chain runs apart from the 08:00 fetch
            // chain.
            WorkManager.getInstance(context).enqueueUniqueWork(
                DAILY_WORK, ExistingWorkPolicy.REPLACE, req
            )
        }
    }
}

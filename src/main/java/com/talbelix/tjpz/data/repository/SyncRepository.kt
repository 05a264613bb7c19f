package com.talbelix.tjpz.data.repository

import android.content.Context
import android.net.ConnectivityManager
import com.talbelix.tjpz.BuildConfig
import com.talbelix.tjpz.data.local.AppDatabase
import com.talbelix.tjpz.data.local.BoxMediaHelper
import com.talbelix.tjpz.data.local.LocalPackageEntity
import com.talbelix.tjpz.data.remote.ApiFactory
import com.talbelix.tjpz.data.remote.AppPrefs
import com.talbelix.tjpz.data.remote.PdaHealthPayload
import com.talbelix.tjpz.data.remote.RelayApi
import com.talbelix.tjpz.data.remote.RelayPairingEngine
import com.talbelix.tjpz.data.remote.RelaySelfHealPolicy
import com.talbelix.tjpz.data.remote.ServerSyncApi
import com.talbelix.tjpz.domain.BatchBuilder
import com.talbelix.tjpz.domain.NewYorkClock
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.HttpException

/**
 * 本地包裹的生命周期（草稿 → 待上传 → 已同步）与上传：中转是唯一上传通道（sync/batch、sync/file、sync/ack），
 * 健康与异常经 sync/health 上报。
 */
class SyncRepository(
    private val context: Context,
    private val db: AppDatabase,
    private val prefs: AppPrefs,
) {
    /** 连通状态：中转可达 / 中转可上传 / 服务器可达 / 本机联网，及待上传包数。 */
    data class ConnStatus(
        val relayOk: Boolean,
        val relayUploadOk: Boolean,
        val serverOk: Boolean,
        val networkOk: Boolean,
        val pendingCount: Int,
    )

    /** 一轮同步：上传完成的包数与失败的包数。 */
    data class SyncSummary(val packagesDone: Int, val failed: Int)

    /** Time of the last self-heal, so a failing relay is re-paired at most once per policy interval. */
    @Volatile private var lastHealAt = 0L

    private fun relayApi(base: String): RelayApi = ApiFactory.relayRetrofit(base).create(RelayApi::class.java)

    suspend fun checkConnections(): ConnStatus {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        @Suppress("DEPRECATION")
        val networkOk = cm.activeNetworkInfo?.isConnected == true
        val relayBase = prefs.getRelayBase("")
        // A blank base is not probed: the relay is simply not known yet.
        val ping = if (relayBase.isBlank()) null else runCatching { relayApi(relayBase).ping() }.getOrNull()
        val serverOk = serverReachable()
        return ConnStatus(
            relayOk = ping?.ok == true,
            relayUploadOk = ping?.ok == true && ping.uploadOk != false,
            serverOk = serverOk,
            networkOk = networkOk,
            pendingCount = db.packageDao().queued().size,
        )
    }

    private suspend fun serverReachable(): Boolean {
        val base = prefs.getServerBase("")
        if (base.isBlank()) return false
        return runCatching {
            ApiFactory.serverRetrofit(base, ApiFactory.authInterceptor()).create(ServerSyncApi::class.java).health().code == 0
        }.getOrDefault(false)
    }

    /** 新建退件草稿包。 */
    suspend fun newDraftPackage(
        trackingNo: String?,
        customerCode: String?,
        locationCode: String?,
        codeAlias: String?,
    ): LocalPackageEntity {
        val id = BoxMediaHelper.ensureDraftPackage(db, null, "refund", null, null, customerCode, trackingNo, locationCode)
        val pkg = db.packageDao().getById(id)!!
        if (!codeAlias.isNullOrBlank()) {
            pkg.codeAlias = codeAlias
            db.packageDao().update(pkg)
        }
        return pkg
    }

    /** 完成：进入上传队列。 */
    suspend fun completePackage(id: String) {
        val pkg = db.packageDao().getById(id) ?: return
        pkg.status = "QUEUED"
        pkg.updatedAt = System.currentTimeMillis()
        db.packageDao().update(pkg)
    }

    /** 回退为草稿（撤回上传队列中的包）。 */
    suspend fun revertPackage(id: String) {
        val pkg = db.packageDao().getById(id) ?: return
        pkg.status = "DRAFT"
        pkg.updatedAt = System.currentTimeMillis()
        db.packageDao().update(pkg)
    }

    /**
     * 上传全部待上传包：包与明细 → sync/batch，各媒体文件 → sync/file，再 sync/ack；中转确认的包记为已同步。
     * 一个包失败不影响其余包，失败的包留在队列里等下一轮。
     */
    suspend fun syncOnce(deviceName: String): SyncSummary {
        val queued = db.packageDao().queued()
        if (queued.isEmpty()) return SyncSummary(0, 0)
        val base = prefs.getRelayBase("")
        if (base.isBlank()) return SyncSummary(0, queued.size)
        val api = relayApi(base)
        var done = 0
        var failed = 0
        for (pkg in queued) {
            val result = runCatching { upload(api, pkg, deviceName) }
            if (result.isSuccess) done++ else {
                failed++
                healIfDue(result.exceptionOrNull())
            }
        }
        return SyncSummary(done, failed)
    }

    private suspend fun upload(api: RelayApi, pkg: LocalPackageEntity, deviceName: String) {
        val items = db.itemDao().byPackage(pkg.id)
        val media = db.mediaDao().byPackage(pkg.id).filter { !it.pendingDelete }
        val batch = api.syncBatch(BatchBuilder.build(pkg, items, media, deviceName, pkg.syncMode ?: "append"))
        check(batch.ok) { batch.message ?: "sync/batch refused" }
        for (m in media) {
            // A file already uploaded in an earlier round is not sent again.
            if (m.syncedAt != null) continue
            val f = File(m.filePath)
            if (!f.isFile) throw IOException("media file missing: ${m.filePath}")
            val part = MultipartBody.Part.createFormData("file", f.name, f.asRequestBody("application/octet-stream".toMediaType()))
            val r = api.uploadFile(m.id.toRequestBody("text/plain".toMediaType()), part)
            check(r.ok) { r.message ?: "sync/file refused" }
            db.mediaDao().markSynced(m.id, System.currentTimeMillis())
        }
        val ack = api.ack(pkg.id)
        check(ack.ok && pkg.id in ack.acked) { ack.message ?: "sync/ack: not acknowledged" }
        pkg.status = "SYNCED"
        pkg.syncedAt = System.currentTimeMillis()
        db.packageDao().update(pkg)
    }

    /** A relay that refuses this device's key (401), or is gone while the server answers, is re-paired from the server. */
    private suspend fun healIfDue(error: Throwable?) {
        val code = when (error) {
            is HttpException -> error.code()
            is IOException -> null
            else -> return
        }
        val bound = prefs.isBound()
        val base = prefs.getRelayBase("")
        val elapsed = System.currentTimeMillis() - lastHealAt
        val due = RelaySelfHealPolicy.shouldHeal(bound, base, code, elapsed) ||
            (code == null && RelaySelfHealPolicy.shouldHealOnUnreachable(bound, base, null, serverReachable(), elapsed))
        if (!due) return
        lastHealAt = System.currentTimeMillis()
        runCatching { RelayPairingEngine(prefs).healFromServer(prefs.getOrCreateDeviceId()) }
    }

    /** 健康上报：纽约时间每天一次；带异常时每次都报。 */
    suspend fun reportHealthOnce(deviceName: String, anomaly: String?) {
        val now = System.currentTimeMillis()
        val last = prefs.getHealthLastReportAt()
        if (anomaly == null && last > 0 && nyDate(last) == NewYorkClock.today()) return
        report(deviceName, anomaly = anomaly)
        prefs.setHealthLastReportAt(now)
    }

    /** 每日自检结果：errorMsg 为 null 表示规则已拉到。 */
    suspend fun reportAlertAnomaly(deviceName: String, errorMsg: String?) {
        report(deviceName, alertAnomaly = errorMsg)
    }

    /** 中转上传通道异常；空文本表示已恢复。 */
    suspend fun reportChannelAnomaly(deviceName: String, text: String) {
        report(deviceName, anomaly = text)
    }

    private suspend fun report(deviceName: String, anomaly: String? = null, alertAnomaly: String? = null) {
        val all = db.packageDao().all()
        val payload = PdaHealthPayload(
            deviceId = prefs.getOrCreateDeviceId(),
            deviceName = deviceName,
            reportDate = NewYorkClock.today(),
            lastSuccessAt = prefs.getLastSyncSuccessAt()?.let { BatchBuilder.toIsoUtc(it) },
            failedCount = prefs.getLastSyncFailed(),
            pendingCount = all.count { it.status == "QUEUED" || it.status == "FAILED" },
            draftCount = all.count { it.status == "DRAFT" },
            anomaly = anomaly,
            alertAnomaly = alertAnomaly,
            version = BuildConfig.VERSION_NAME,
        )
        val r = relayApi(prefs.getRelayBase("")).reportHealth(payload)
        check(r.ok) { r.message ?: "sync/health refused" }
    }

    private fun nyDate(ms: Long): String = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("America/New_York") }.format(Date(ms))
}

/*
 * Runs one background loop per process that checks whether the relay is reachable about every five
 * seconds, starting once start is called. Each round reads the relay base address and key, calls
 * pairCheck through a RelayApi cached per base, and passes the outcome to applyResult. applyResult
 * refreshes RelayHealth every round but changes the public state only when the result flips. Until
 * the first probe finishes, the state stays UNKNOWN.
 */
package com.talbelix.tjpz.data.repository

import android.content.Context
import android.os.SystemClock
import android.util.Log
import com.talbelix.tjpz.BuildConfig
import com.talbelix.tjpz.TjpzApp
import com.talbelix.tjpz.data.remote.ApiFactory
import com.talbelix.tjpz.data.remote.RelayAddressFollow
import com.talbelix.tjpz.data.remote.RelayApi
import com.talbelix.tjpz.data.remote.RelayHealth
import com.talbelix.tjpz.data.remote.RelayKeyHolder
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import retrofit2.HttpException

/**
 * 局域网连通性单一事实源。
 *
 * 以固定的短周期对中继做 pair-check 主动探测,并据此更新 [state]。
 *
 * - 每轮探测结果同时同步到 [RelayHealth]。
 * - 探测成功时,如果服务端返回的 base 有变化,会通过 [RelayAddressFollow] 更新本地存储的地址。
 * - 没有可用的中继密钥时,会清掉 [RelayKeyHolder] 并按 401 记为 DISCONNECTED。
 */
object LanLinkMonitor {

    enum class State {
        /** 尚未执行首次探测(进程刚启动)。 */
        UNKNOWN,
        /** 本轮探测成功,LAN 中继服务处于在线状态。 */
        CONNECTED,
        /** 本轮探测失败(无 LAN 地址 / 连接被拒 / 401 / 5xx 等)。 */
        DISCONNECTED,
    }

    /**
     * Target time between the starts of two probes; the loop subtracts each probe's own duration
     * from it.
     */
    const val PROBE_INTERVAL_MS = 5_000L

    /**
     * Makes repeat calls to start return without launching a second loop.
     */
    @Volatile
    private var started = false
    private var job: Job? = null

    private val _state = MutableStateFlow(State.UNKNOWN)
    /** 可订阅的连通状态。 */
    val state: StateFlow<State> = _state.asStateFlow()

    /** 当前状态快照。 */
    val current: State get() = _state.value

    fun start(context: Context) {
        if (started) return
        started = true
        // Throws ClassCastException if the application object is not a TjpzApp.
        val app = context.applicationContext as TjpzApp
        // The scope is not tied to any lifecycle, so the loop keeps running until this job is
        // cancelled.
        job = CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            while (isActive) {
                val tick = SystemClock.elapsedRealtime()
                probe(app)
                val cost = SystemClock.elapsedRealtime() - tick
                // A probe taking 1200 ms leads to a 3800 ms wait; one taking 4800 ms or longer
                // still waits 500 ms, so probes never run back to back.
                val wait = (PROBE_INTERVAL_MS - cost).coerceAtLeast(500L)
                delay(wait)
            }
        }
    }

    /** 每个 base URL 缓存一份 [RelayApi],避免每轮探测都新建。 */
    private val apiCache = ConcurrentHashMap<String, RelayApi>()

    private suspend fun probe(app: TjpzApp) {
        val base = app.prefs().getRelayBase(BuildConfig.DEFAULT_RELAY_BASE)
        // A blank base is reported as disconnected with no HTTP code.
        if (base.isBlank()) {
            applyResult(false, httpCode = null, base = base)
            return
        }
        // key 优先取内存,为空时从 prefs 兜底
        val key = RelayKeyHolder.current().orEmpty().ifBlank {
            app.prefs().getRelayKey("")
        }
        if (key.isBlank()) {
            // 没有 key 无法做中继探测 ⇒ 视为未连接
            RelayKeyHolder.update(null)
            // Passes 401 on to RelayHealth.fromPairCheck, the same input a server rejection would
            // produce.
            applyResult(false, 401, base)
            return
        }
        // Copies a key read from prefs back into memory, so later rounds skip the prefs read.
        RelayKeyHolder.update(key)

        // Any thrown exception, such as a network failure, turns into a false result.
        val result = runCatching {
            // 注意:Retrofit.create 比较昂贵,用 base 作为缓存 key。
            val api = apiCache.computeIfAbsent(base) {
                ApiFactory.relayLanProbeRetrofit(base).create(RelayApi::class.java)
            }
            val pc = api.pairCheck()
            // 成功时跟进服务端返回的最新 base。
            if (pc.ok) RelayAddressFollow.applyIfChanged(app.prefs(), pc.base)
            pc.ok
        }
        // Only an HttpException carries a status code; a refused connection or a timeout yields
        // null.
        val httpEx = (result.exceptionOrNull() as? HttpException)?.code()
        // A reply with ok set to false also counts as a failure, with a null code.
        applyResult(result.getOrDefault(false), httpEx, base)
    }

    private fun applyResult(ok: Boolean, httpCode: Int?, base: String) {
        // 同步刷新 RelayHealth。
        if (ok) RelayHealth.update(RelayHealth.State.OK)
        else    RelayHealth.fromPairCheck(false, httpCode)

        val next = if (ok) State.CONNECTED else State.DISCONNECTED
        // Logs only on transitions, so a steady state does not write a log line every five
        // seconds.
        if (_state.value != next) {
            _state.value = next
            Log.i("LanLinkMonitor", "LAN link => $next (base=$base, httpCode=$httpCode)")
        }
    }
}

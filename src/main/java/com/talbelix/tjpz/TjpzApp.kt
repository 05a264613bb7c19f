/*
 * Application subclass that builds the process-wide database, prefs and two repositories lazily on
 * first access, and wires startup work in onCreate. Crash logging is installed first. Background
 * jobs then run on one IO scope whose SupervisorJob keeps a failed job from cancelling the others:
 * the draft sweep, relay-key and token hydration, and cold-start pairing repair. Workers are
 * scheduled daily and also triggered when the network comes back. When the shared auth interceptor
 * reports an expired session, a silent device relogin runs. Its result picks one of three
 * main-thread outcomes: a confirmation toast, clearing auth, or clearing the binding before
 * restarting MainActivity.
 */
package com.talbelix.tjpz

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.work.Configuration
import com.talbelix.tjpz.data.local.AppDatabase
import com.talbelix.tjpz.data.local.DraftSweeper
import com.talbelix.tjpz.data.remote.ApiFactory
import com.talbelix.tjpz.data.remote.AppPrefs
import com.talbelix.tjpz.data.remote.AuthApi
import com.talbelix.tjpz.data.remote.DeviceAutoLoginRequest
import com.talbelix.tjpz.data.remote.RelayKeyHolder
import com.talbelix.tjpz.data.remote.RelayPairingEngine
import com.talbelix.tjpz.data.repository.CacheRepository
import com.talbelix.tjpz.data.repository.LanLinkMonitor
import com.talbelix.tjpz.data.repository.SyncRepository
import com.talbelix.tjpz.sync.AlertFetchWorker
import com.talbelix.tjpz.sync.AlertSelfCheckWorker
import com.talbelix.tjpz.sync.SyncWorker
import com.talbelix.tjpz.ui.common.SoundFx
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import retrofit2.HttpException
import java.io.IOException

/**
 * 全局单例：DB / Prefs / Repository，并负责 Session 失效时的设备静默续期。
 */
class TjpzApp : Application(), Configuration.Provider {

    /** WorkManager starts from the manifest's startup provider; where none ran (the Robolectric host), on demand. */
    override val workManagerConfiguration: Configuration get() = Configuration.Builder().build()

    /** 进程级协程作用域，承载 App 级的后台任务。 */
    private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /// 进程启动时间戳（毫秒），供 DraftSweeper 清扫孤儿草稿使用。
    private val _processStartedAt = System.currentTimeMillis()

    /** Room 数据库，懒加载。 */
    private val _database: AppDatabase by lazy { AppDatabase.get(this) }

    /** AppPrefs，懒加载。 */
    private val _prefs: AppPrefs by lazy { AppPrefs(this) }

    /**
     * Reading either repository forces _database and _prefs first, so all consumers share one
     * database and one prefs instance.
     */
    private val _syncRepository: SyncRepository by lazy { SyncRepository(this, _database, _prefs) }

    private val _cacheRepository: CacheRepository by lazy { CacheRepository(this, _database, _prefs) }

    /**
     * Kotlin lazy is synchronized by default, so the first call from any thread builds each object
     * exactly once.
     */
    fun database(): AppDatabase = _database
    fun prefs(): AppPrefs = _prefs
    fun syncRepository(): SyncRepository = _syncRepository
    fun cacheRepository(): CacheRepository = _cacheRepository

    override fun onCreate() {
        super.onCreate()
        /// 崩溃处理器最先安装，以便捕获后续初始化中的异常，堆栈写到 filesDir/crash.log。
        installCrashHandler()
        /// 后台清扫孤儿草稿。
        appScope.launch {
            try {
                // The timestamp is captured when this Application object is constructed, which
                // happens before onCreate and before any other app code runs in the process.
                DraftSweeper.sweep(_database, _processStartedAt)
            } catch (_: Throwable) { /* 清扫失败不影响启动 */ }
        }
        SyncWorker.schedule(this)
        LanLinkMonitor.start(this)
        installSessionExpiredHandler()
        /// 冷启动时常驻订阅 relayKey，水合 RelayKeyHolder。
        installRelayKeyHydration()
        /// 冷启动时若已绑定但当前中转不可达，则从服务器修复配对。
        installColdStartPairing()
        SoundFx.init(this)
        /// 注册每日定时拉取的 Worker。
        AlertFetchWorker.scheduleDaily(this)
        /// 注册每日自检的 Worker。
        AlertSelfCheckWorker.scheduleDaily(this)
        /// 网络恢复时立刻补拉一次。
        installNetworkRecoveryHandler()
    }

    /**
     * relayKey 常驻订阅，每次变化时同步到 RelayKeyHolder，生命周期跟随进程。
     */
    private fun installRelayKeyHydration() {
        // Each collector gets its own launch because collect suspends while its flow keeps
        // emitting; in one coroutine the token collector would wait behind the relay-key
        // collector.
        appScope.launch {
            try {
                _prefs.relayKey.collect { key ->
                    RelayKeyHolder.update(key)
                }
            } catch (_: Throwable) { /* DataStore 读失败不能杀进程 */ }
        }
        // The saved token reaches the shared interceptor too, so server calls after a restart carry it.
        appScope.launch {
            // The saved token is pushed into the same interceptor instance that
            // attemptDeviceRelogin and the session-expired handler update.
            runCatching { _prefs.token.collect { ApiFactory.authInterceptor().updateToken(it) } }
        }
    }

    /**
     * 默认网络每次可用时立即触发 AlertFetchWorker / SyncWorker。
     */
    private fun installNetworkRecoveryHandler() {
        try {
            val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // The callback is never unregistered, so it lives as long as the process. onAvailable
            // also fires right after registration when a default network is already up, which
            // enqueues one fetch and one sync at startup as well.
            cm.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    try {
                        AlertFetchWorker.triggerNow(this@TjpzApp)
                        SyncWorker.triggerNow(this@TjpzApp)
                    } catch (_: Throwable) { /* enqueue 失败不杀进程 */ }
                }
            })
        } catch (_: Throwable) { /* 注册失败——定时器仍在 */ }
    }

    /**
     * 冷启动配对修复：已绑定且当前中转不可达时，用 deviceId 从服务器修复；
     * 修复成功后刷新一次缓存。
     */
    private fun installColdStartPairing() {
        appScope.launch {
            try {
                // Checks run cheapest first: an unbound device or a reachable relay ends the job
                // before any server call is made.
                if (!_prefs.isBound()) return@launch
                val engine = RelayPairingEngine(_prefs)
                if (engine.activeRelayReachable()) return@launch
                val deviceId = _prefs.getOrCreateDeviceId()
                val result = engine.healFromServer(deviceId)
                // The cache is refreshed only after a successful heal; a failed heal leaves the
                // existing cache untouched.
                if (result.ok) {
                    _cacheRepository.refreshAll()
                }
            } catch (_: Throwable) { /* 冷启动修复失败不能杀进程 */ }
        }
    }

    /** 设备免登录重试的结果。NETWORK_FAIL = 网络或服务器异常；
     * BINDING_REJECTED = 服务器拒绝（HTTP 401，或响应码非 0 / 无数据）。 */
    enum class DeviceReloginResult { SUCCESS, NETWORK_FAIL, BINDING_REJECTED }

    /** Session 失效时用 deviceId 静默重新登录，成功则更新并保存 token。 */
    suspend fun attemptDeviceRelogin(): DeviceReloginResult {
        // Builds a fresh Retrofit against the stored server base, falling back to the build
        // default. It reuses the shared interceptor, so the new token applies to every client that
        // holds it. Outcomes: code 0 with data gives SUCCESS; code 0 without data gives
        // BINDING_REJECTED; HTTP 401 gives BINDING_REJECTED; HTTP 500 gives NETWORK_FAIL; any
        // other exception gives NETWORK_FAIL.
        return try {
            val deviceId = _prefs.getOrCreateDeviceId()
            val base = _prefs.getServerBase(BuildConfig.DEFAULT_SERVER_BASE)
            val interceptor = ApiFactory.authInterceptor()
            val retrofit = ApiFactory.serverRetrofit(base, interceptor)
            val api = retrofit.create(AuthApi::class.java)
            val resp = api.deviceAutoLogin(DeviceAutoLoginRequest(deviceId))
            val data = resp.data
            if (resp.code == 0 && data != null) {
                // The token is set in memory before it is persisted, so requests sent right away
                // already carry it.
                ApiFactory.authInterceptor().updateToken(data.token)
                _prefs.saveToken(data.token)
                DeviceReloginResult.SUCCESS
            } else {
                // 响应码非 0 或无数据：视为绑定被拒
                DeviceReloginResult.BINDING_REJECTED
            }
        } catch (e: HttpException) {
            // HTTP 401 视为绑定被拒；其他 HTTP 码按网络失败处理。
            if (e.code() == 401) DeviceReloginResult.BINDING_REJECTED else DeviceReloginResult.NETWORK_FAIL
        } catch (_: IOException) {
            DeviceReloginResult.NETWORK_FAIL
        } catch (_: Exception) {
            DeviceReloginResult.NETWORK_FAIL
        }
    }

    /** 以新任务栈重新打开 MainActivity。 */
    private fun relaunchToLogin() {
        val i = Intent(this, MainActivity::class.java).apply {
            // NEW_TASK is required when starting an activity from the Application context, and
            // CLEAR_TASK drops every activity already on the back stack.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        }
        startActivity(i)
    }

    private fun installSessionExpiredHandler() {
        // Session 失效时先尝试设备静默续期，再在主线程按结果分档提示。
        ApiFactory.authInterceptor().setOnSessionExpired {
            // runBlocking holds whichever thread invoked the callback until the relogin request
            // finishes. The follow-up is then posted to the main looper because Toast needs a
            // Looper thread.
            val result = runBlocking { attemptDeviceRelogin() }
            Handler(Looper.getMainLooper()).post {
                when (result) {
                    DeviceReloginResult.SUCCESS -> {
                        SoundFx.playOk(haptic = false)
                        Toast.makeText(this, "登录已自动续期", Toast.LENGTH_SHORT).show()
                    }
                    DeviceReloginResult.NETWORK_FAIL -> {
                        // 仅清登录态并返回登录页。
                        try {
                            // The in-memory token is cleared before prefs, so requests made during
                            // the restart do not reuse it. This branch only clears auth and keeps
                            // the binding, so the login page can retry.
                            ApiFactory.authInterceptor().updateToken(null)
                            // If clearAuth throws, the empty catch skips the relaunch, the sound
                            // and the toast together.
                            runBlocking { _prefs.clearAuth() }
                            relaunchToLogin()
                            SoundFx.playError()
                            Toast.makeText(this, "网络连接失败，请在登录页检查网络后点「重试」", Toast.LENGTH_LONG).show()
                        } catch (_: Throwable) {
                        }
                    }
                    DeviceReloginResult.BINDING_REJECTED -> {
                        // 绑定已失效：清本地绑定并返回登录页，需要重新配对。
                        try {
                            ApiFactory.authInterceptor().updateToken(null)
                            // Unlike the network branch, this clears the binding itself, so the
                            // device has to be paired again before it can log in.
                            runBlocking { _prefs.clearBinding() }
                            relaunchToLogin()
                            SoundFx.playError()
                            Toast.makeText(this, "设备绑定已失效，请在中转面板重新点「配对 PDA」", Toast.LENGTH_LONG).show()
                        } catch (_: Throwable) {
                        }
                    }
                }
            }
        }
    }

    /**
     * 安装默认未捕获异常处理器：把堆栈追加到 filesDir/crash.log，
     * 然后交给之前已安装的处理器。
     */
    private fun installCrashHandler() {
        // The previous handler is captured before it is replaced, so the crash still reaches it
        // after logging. If there was none, nothing runs after the log is written.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            try {
                val sw = java.io.StringWriter()
                val pw = java.io.PrintWriter(sw)
                e.printStackTrace(pw)
                val sdf = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.US)
                // appendText creates crash.log if it is missing. Each entry starts with a header
                // line such as "===== 2000-01-01 12:00:00 =====", followed by the thread name and
                // the stack trace.
                java.io.File(filesDir, "crash.log").appendText(
                    "\n===== ${sdf.format(java.util.Date())} =====\nthread: ${t.name}\n$sw\n",
                )
            } catch (_: Throwable) {
                // 写盘失败也不能再抛
            }
            previous?.uncaughtException(t, e)
        }
    }
}

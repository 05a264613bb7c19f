/*
 * Drives a device login screen, exposing one state flow for login progress and one for connection
 * status. pairAndLogin runs the whole login chain in a single coroutine on the view model scope.
 * Before any network call it stores the server base, device mode and device id in prefs. Both
 * success paths save auth, mark the device bound, push the token into the auth interceptor and
 * refresh the cache before reporting Success and calling onDone. startConnMonitor runs separately
 * and polls until it is restarted or the view model is cleared.
 */
package com.talbelix.tjpz.ui.login

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.talbelix.tjpz.BuildConfig
import com.talbelix.tjpz.TjpzApp
import com.talbelix.tjpz.data.remote.ApiFactory
import com.talbelix.tjpz.data.remote.AuthApi
import com.talbelix.tjpz.data.remote.DeviceAutoLoginRequest
import com.talbelix.tjpz.data.remote.DeviceLoginRequest
import com.talbelix.tjpz.data.remote.RelayPairingEngine
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * 登录 ViewModel。
 *
 * 流程：
 * 1. 先调 deviceAutoLogin —— 按已绑定设备直接签发令牌
 * 2. 自动登录失败才走中转配对，再用配对得到的 keyCode 和设备号调 deviceLogin
 * 3. 登录成功保存令牌/个人信息并刷新缓存库，通知 UI
 */
class LoginViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * Idle is both the starting state and the result for an already bound device; Error carries
     * text shown as-is.
     */
    sealed class UiState {
        data object Idle : UiState()
        data object Loading : UiState()
        data object Success : UiState()
        data class Error(val message: String) : UiState()
    }

    private val _state = MutableStateFlow<UiState>(UiState.Idle)
    val state: StateFlow<UiState> = _state

    data class ConnInfo(
        val relayOk: Boolean,
        val relayUploadOk: Boolean,
        val serverOk: Boolean,
        val networkOk: Boolean = true,
        val pendingCount: Int = 0
    )

    /**
     * Stays null until the first successful connection check, and a failed check keeps the last
     * value.
     */
    private val _conn = MutableStateFlow<ConnInfo?>(null)
    val conn: StateFlow<ConnInfo?> = _conn

    private var connJob: Job? = null

    /**
     * Cancels any earlier poller first, so calling this twice leaves only one loop running.
     */
    fun startConnMonitor() {
        connJob?.cancel()
        connJob = viewModelScope.launch {
            while (true) {
                // Exceptions from the check are swallowed, so one failure does not end the loop.
                val result = runCatching {
                    getApplication<TjpzApp>().syncRepository().checkConnections()
                }.getOrNull()
                if (result != null) {
                    _conn.value = ConnInfo(
                        relayOk = result.relayOk,
                        relayUploadOk = result.relayUploadOk,
                        serverOk = result.serverOk,
                        networkOk = result.networkOk,
                        pendingCount = result.pendingCount
                    )
                }
                // Polls every 30 seconds; this delay is a suspension point where cancellation from
                // onCleared takes effect.
                delay(30_000)
            }
        }
    }

    override fun onCleared() {
        connJob?.cancel()
        super.onCleared()
    }

    /**
     * 自动登录（deviceAutoLogin），失败则走中转配对 + deviceLogin。
     * 登录成功后回调 [onDone]。
     */
    fun pairAndLogin(serverBase: String, deviceMode: String, onDone: () -> Unit) {
        // Ignores repeated taps while a login is already in Loading.
        if (_state.value is UiState.Loading) return
        // Blank or whitespace-only input falls back to the build default, so "  " becomes
        // DEFAULT_SERVER_BASE.
        val base = serverBase.trim().ifBlank { BuildConfig.DEFAULT_SERVER_BASE }

        viewModelScope.launch {
            _state.value = UiState.Loading
            val app = getApplication<TjpzApp>()
            val pf = app.prefs()

            // 入口闸门：已绑定时不重复登录
            if (pf.isBound()) {
                // A bound device goes back to Idle without Success, so onDone is not called here.
                _state.value = UiState.Idle
                return@launch
            }

            val deviceId = pf.getOrCreateDeviceId()
            pf.setServerBase(base)
            pf.setDeviceMode(deviceMode)

            // Step1：自动登录（已绑定设备免配对）
            val auto = runCatching {
                val api = ApiFactory.serverRetrofit(base, ApiFactory.authInterceptor())
                    .create(AuthApi::class.java)
                api.deviceAutoLogin(DeviceAutoLoginRequest(deviceId))
            }.getOrNull()
            // A thrown error, a null response, a non-zero code or null data all leave autoOk null,
            // which sends the flow on to pairing.
            val autoOk = auto?.takeIf { it.code == 0 }?.data

            if (autoOk != null) {
                val u = autoOk.user
                // A missing user is saved as an empty username and name rather than failing.
                pf.saveAuth(autoOk.token, u?.username ?: "", u?.name ?: "")
                pf.setBound(u?.username ?: "")
                // The token is set before refreshAll, so the refresh requests run after it.
                ApiFactory.authInterceptor().updateToken(autoOk.token)
                app.cacheRepository().refreshAll()
                _state.value = UiState.Success
                onDone()
                return@launch
            }

            // Step2：自动登录失败 → 中转配对
            val engine = RelayPairingEngine(pf)
            val pairResult = engine.pair(deviceId)
            if (!pairResult.ok) {
                _state.value = UiState.Error(pairResult.message.ifBlank { "配对失败" })
                return@launch
            }
            // Pairing can report ok and still lack credentials; without a key, deviceLogin is not
            // attempted.
            if (pairResult.needsCredentials) {
                _state.value = UiState.Error(
                    pairResult.message.ifBlank { "已连上中转，但未取到作业密钥，请重新配对" }
                )
                return@launch
            }

            // Step3：用配对得到的 keyCode 和设备号调 deviceLogin 正式登录
            val loginResult = runCatching {
                val api = ApiFactory.serverRetrofit(base, ApiFactory.authInterceptor())
                    .create(AuthApi::class.java)
                // The keyCode is trimmed so stray whitespace from pairing is not sent.
                api.deviceLogin(DeviceLoginRequest(pairResult.keyCode.trim(), deviceId))
            }.getOrElse { e ->
                _state.value = UiState.Error("网络错误: ${e.message ?: "无法连接服务器"}")
                return@launch
            }

            val data = loginResult.data
            // A zero code with null data is still treated as failure.
            if (loginResult.code != 0 || data == null) {
                _state.value = UiState.Error(loginResult.message ?: "登录失败")
                return@launch
            }

            val u = data.user
            pf.saveAuth(data.token, u?.username ?: "", u?.name ?: "")
            pf.setBound(u?.username ?: "")
            ApiFactory.authInterceptor().updateToken(data.token)
            app.cacheRepository().refreshAll()  // 刷新缓存库
            _state.value = UiState.Success
            onDone()
        }
    }
}

/*
 * Shows the sign-in screen, which picks one of three layouts from the stored binding and token:
 * bound with a token (confirm the settings and enter), bound without a token (manual relogin), or
 * otherwise unpaired (automatic pairing every PAIR_RETRY_MS). Two effects first load the
 * preferences and keep watching the token, and their loaded flags gate the pairing loop so it
 * cannot start on default values. The screen passes its MutableState holders for server base,
 * bound and retrying into the two runner classes below, which read or write them directly so the
 * UI recomposes. Sound cues, connection-status lines from the view model and an SOP dialog sit on
 * top of every layout.
 */
package com.talbelix.tjpz.ui.login

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.talbelix.tjpz.BuildConfig
import com.talbelix.tjpz.TjpzApp
import com.talbelix.tjpz.domain.RelayPairing
import com.talbelix.tjpz.ui.common.SopDialog
import com.talbelix.tjpz.ui.common.SoundFx
import com.talbelix.tjpz.ui.theme.TjpzRed
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import android.content.Context
import androidx.compose.runtime.MutableState

/** 自动配对重试间隔（毫秒），仅用于未绑定时 */
private const val PAIR_RETRY_MS = 5_000L

@Composable
fun LoginScreen(
    onLoggedIn: () -> Unit,
    viewModel: LoginViewModel = viewModel()
) {
    // ── 状态 ──────────────────────────────────────────────────────────────
    val serverBaseState = remember { mutableStateOf(BuildConfig.DEFAULT_SERVER_BASE) }
    // The state object is kept alongside the delegate so SaveSettingsRunner can read the value
    // current at click time.
    var serverBase by serverBaseState
    // The values "pda" and "phone" must match the strings ModeChips compares against; "pda" is
    // shown until the stored mode is loaded.
    var deviceMode by remember { mutableStateOf("pda") }
    var showServerSettings by remember { mutableStateOf(false) }

    // 绑定状态
    val boundState = remember { mutableStateOf(false) }
    // boundState is handed to ReloginRunner, which sets it to false when the binding is rejected.
    // That switches the screen to the unpaired branch and restarts the pairing effect, which is
    // keyed on bound.
    var bound by boundState
    // Until this becomes true, bound still holds its initial false, so the pairing effect checks
    // this flag to avoid pairing a device that is already bound.
    var boundLoaded by remember { mutableStateOf(false) }
    var boundUsername by remember { mutableStateOf("") }

    // 是否已有登录 token（决定绑定态下显示「确认进入」还是「重试」）
    var hasToken by remember { mutableStateOf(false) }

    // 中转诊断信息（显示当前中转地址与脱敏后的密钥）
    var relayBase by remember { mutableStateOf("") }
    // Shown until the init effect replaces it with RelayPairing.maskKey of the stored key.
    var relayKeyMasked by remember { mutableStateOf("未设置") }
    // token 是否已读取
    var tokenLoaded by remember { mutableStateOf(false) }

    // Drives the sound effect below and the spinner label and error text in the unpaired branch.
    val state by viewModel.state.collectAsState()
    // 已播过提示音的错误信息：同一错误只响一次
    var lastBeepedError by remember { mutableStateOf("") }
    val context = LocalContext.current
    // The cast throws ClassCastException unless the application object is a TjpzApp; keying on
    // context re-evaluates it only when the context changes.
    val app = remember(context) { context.applicationContext as TjpzApp }
    // SOP 说明弹窗
    var showSop by remember { mutableStateOf(false) }

    // ── 状态变化时播提示音：成功播 OK 音；同一错误只响一次 ──
    LaunchedEffect(state) {
        // The effect restarts for each new state value. An Error beeps only when its message
        // differs from the last one that beeped, so the auto-pairing loop repeating the same
        // failure every 5 s beeps once. Success clears the remembered message, so the same error
        // beeps again after a later success.
        when (val s = state) {
            is LoginViewModel.UiState.Error -> {
                if (s.message != lastBeepedError) {
                    lastBeepedError = s.message
                    SoundFx.playError()
                }
            }
            is LoginViewModel.UiState.Success -> {
                lastBeepedError = ""
                SoundFx.playOk()
            }
            else -> {}
        }
    }

    // ── 初始化：读取已保存的服务器地址 + 设备模式 + 绑定信息 + 中转配置 ──────────
    LaunchedEffect(Unit) {
        // The reads run in order, and boundLoaded is set only after bound and boundUsername are
        // assigned. The pairing effect therefore never sees boundLoaded true with a stale bound
        // value.
        serverBase = app.prefs().getServerBase(BuildConfig.DEFAULT_SERVER_BASE)
        // A null stored mode falls back to "pda".
        deviceMode = app.prefs().deviceMode.first() ?: "pda"
        bound = app.prefs().isBound()
        boundUsername = app.prefs().getBoundUsername() ?: ""
        boundLoaded = true
        // The relay values are read after boundLoaded is set, so they only feed the diagnostic
        // line and never gate pairing.
        relayBase = app.prefs().getRelayBase(BuildConfig.DEFAULT_RELAY_BASE)
        relayKeyMasked = RelayPairing.maskKey(app.prefs().getRelayKey(""))
    }

    // 持续观察 token 变化
    LaunchedEffect(Unit) {
        // Collecting keeps this effect running while the screen is composed, so later token writes
        // update hasToken as well. A null or blank token counts as no token.
        app.prefs().token.collect { tokenValue ->
            hasToken = !tokenValue.isNullOrBlank()
            // Set on the first emission; together with boundLoaded it unblocks the pairing loop
            // and the relogin branch.
            tokenLoaded = true
        }
    }

    // ── 发起一次配对并登录 ────────────────
    val startPairing: () -> Unit = {
        viewModel.pairAndLogin(serverBase, deviceMode ?: "pda") { onLoggedIn() }
    }

    // ── 自动配对：token 与绑定状态读取完毕且未绑定时，每 PAIR_RETRY_MS 调用一次 pairAndLogin，
    //    直到绑定成功（bound 变化后本副作用重启并退出循环）。
    LaunchedEffect(bound, boundLoaded, tokenLoaded) {
        // Example: at start tokenLoaded is false and nothing runs. Once both loads finish with
        // bound false, pairAndLogin is called at 0 s, 5 s, 10 s and so on. A change to any key, or
        // leaving the composition, cancels the loop at its delay.
        if (tokenLoaded && boundLoaded && !bound) {
            while (true) {
                startPairing()
                delay(PAIR_RETRY_MS)
            }
        }
    }

    // ── 保存服务器地址与设备模式 ──
    val saveSettings: (String) -> Unit = { mode ->
        runBlocking {
            // runBlocking holds the calling thread until both preference writes finish, so the
            // confirm button calls onLoggedIn only after the server base and mode are stored.
            SaveSettingsRunner(app, mode, serverBaseState)()
        }
    }

    // ── 登录页主 UI ─────
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        Text(
            text = "📦",
            style = MaterialTheme.typography.displayLarge,
        )
        Spacer(Modifier.height(12.dp))
        Text(
            text = "海川退件登记",
            style = MaterialTheme.typography.headlineMedium,
        )
        Text(
            text = "美国海外仓 · 退件拍照系统",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )

        // The bound-account line appears only when the stored username is non-blank.
        if (bound && boundUsername.isNotBlank()) {
            Spacer(Modifier.height(10.dp))
            Text(
                text = "设备已绑定：$boundUsername",
                color = MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.bodyMedium,
            )
        }

        Spacer(Modifier.height(32.dp))

        // Branch choice example: bound and token present leads here; bound, token read and absent
        // leads to relogin; anything else, including bound before the token has been read, falls
        // to the unpaired layout.
        if (bound && hasToken) {
            // 已绑定 + 有 token：确认设置后直接进入系统
            Text("✓ 免密钥：确认下方设置后可直接进入系统",
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.bodyMedium)
            Spacer(Modifier.height(16.dp))

            // 服务器地址
            OutlinedTextField(
                value = serverBase,
                onValueChange = { serverBase = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("服务器地址") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
                singleLine = true,
            )

            Spacer(Modifier.height(12.dp))

            // 设备模式
            ModeChips(deviceMode) { deviceMode = it }

            Spacer(Modifier.height(16.dp))

            // 确认进入系统按钮
            Button(
                onClick = {
                    saveSettings(deviceMode ?: "pda")
                    onLoggedIn()
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(52.dp),
                colors = ButtonDefaults.buttonColors(containerColor = TjpzRed)
            ) {
                Text("确认进入系统", style = MaterialTheme.typography.labelLarge)
            }

            Spacer(Modifier.height(16.dp))

            // 换绑说明
            Text(
                "如需换绑到别的设备：请在客服端「员工账号」页对该密钥点「释放绑定」，再在新设备上重新配对",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            Spacer(Modifier.height(8.dp))
            RelayDiagLine(relayBase, relayKeyMasked)

        } else if (bound && tokenLoaded && !hasToken) {
            // ── 已绑定但没有 token：提示登录失效，提供「重试」 ──
            val scope = rememberCoroutineScope()
            // Remembered inside this branch, so the flag is dropped when the branch leaves
            // composition. The state object itself goes to ReloginRunner so it can toggle the
            // flag.
            val retryingState = remember { mutableStateOf(false) }
            var retrying by retryingState
            Text("登录已失效", color = MaterialTheme.colorScheme.error,
                fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(12.dp))
            Text(
                "本设备已绑定账号 $boundUsername，但自动登录未成功（网络连接失败）。\n" +
                "请检查本机与中转/服务器的网络连接后点「重试」。\n" +
                "无需卸载重装 APP；多次重试仍失败请联系管理员处理。",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
            Spacer(Modifier.height(12.dp))
            Button(
                onClick = {
                    scope.launch {
                        // The disabled button already blocks most repeat taps; this guard also
                        // drops a coroutine launched by a tap that arrived before recomposition.
                        if (retrying) return@launch
                        // The device relogin: a released binding moves the screen to the unpaired
                        // branch and restarts auto-pairing.
                        ReloginRunner(app, onLoggedIn, context, retryingState, boundState)()
                    }
                },
                modifier = Modifier.fillMaxWidth().height(48.dp),
                enabled = !retrying,
                colors = ButtonDefaults.buttonColors(containerColor = TjpzRed),
            ) { Text(if (retrying) "重试中…" else "重试") }
            Spacer(Modifier.height(12.dp))
            RelayDiagLine(relayBase, relayKeyMasked)

        } else {
            // 未绑定：自动配对
            Text("⚠️ 本机尚未配对", color = MaterialTheme.colorScheme.error,
                fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyMedium)
            Spacer(Modifier.height(8.dp))
            Text(
                "请在中转电脑的中转面板点「配对 PDA」（2 分钟内有效），并确保本机与中转在同一网络。\n" +
                "本机不需要输入任何密钥，配对成功后自动进入系统。",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            Spacer(Modifier.height(16.dp))
            Row(verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                CircularProgressIndicator(modifier = Modifier.size(16.dp),
                    color = MaterialTheme.colorScheme.primary, strokeWidth = 2.dp)
                Spacer(Modifier.width(8.dp))
                // Loading means a pairAndLogin call is in flight; between attempts the waiting
                // text is shown.
                val tickLabel = if (state is LoginViewModel.UiState.Loading) "正在配对…" else "正在等待中转下发配对，自动重试中…"
                Text(tickLabel, color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.bodyMedium)
            }
            if (state is LoginViewModel.UiState.Error) {
                Spacer(Modifier.height(8.dp))
                // The explicit cast is needed because state is a delegated property, which Kotlin
                // cannot smart-cast after the is check.
                Text((state as LoginViewModel.UiState.Error).message,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall)
            }
            Spacer(Modifier.height(16.dp))
            // The mode picked here is not saved directly; it reaches pairAndLogin through
            // startPairing on the next attempt.
            ModeChips(deviceMode) { deviceMode = it }

            // 服务器地址折叠面板
            TextButton(onClick = { showServerSettings = !showServerSettings }) {
                Text(
                    text = if (showServerSettings) "⚙ 收起服务器地址" else "⚙ 服务器地址",
                    color = MaterialTheme.colorScheme.primary,
                )
            }
            // Collapsing the panel only hides the field; the edited serverBase stays in state and
            // is still used by the pairing loop.
            if (showServerSettings) {
                OutlinedTextField(
                    value = serverBase,
                    onValueChange = { serverBase = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("后端地址 (baseUrl)") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
                    singleLine = true,
                )
            }
            Spacer(Modifier.height(8.dp))
            Text("配对成功后本设备自动绑定，之后打开软件自动登录。",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall)
        }

        Spacer(Modifier.height(8.dp))
        // SOP 操作说明入口（始终可见）
        TextButton(onClick = { showSop = true }) {
            Text("📋 操作说明（SOP·核心记法）· 封签滴滴黄", color = TjpzRed)
        }
        // ── 网络/中转连接状态：中转未连通或上传通道异常时显示提示行
        LaunchedEffect(Unit) { viewModel.startConnMonitor() }
        // A null value renders no status block.
        val conn by viewModel.conn.collectAsState()
        conn?.let { c ->
            Column(
                modifier = Modifier.padding(top = 8.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top,
            ) {
                // The checks run in priority order. With networkOk false the line reads no
                // network. With the network up and pendingCount 3 it reports 3 uploads waiting.
                // With the network up and nothing pending it reports the relay as not connected.
                if (!c.relayOk) {
                    // 无网络 / 离线作业：N 条待上传 / 未连接中转
                    val status = when {
                        !c.networkOk -> "无网络"
                        c.pendingCount > 0 -> "离线作业：${c.pendingCount} 条待上传"
                        else -> "未连接中转"
                    }
                    ConnStatusLine(status)
                }
                // Checked independently of relayOk, so both lines can appear together.
                if (!c.relayUploadOk) {
                    ConnStatusLine("中转上传通道异常")
                }
            }
        }
        Spacer(Modifier.height(4.dp))
        Text(
            text = "版本 v${BuildConfig.VERSION_NAME}",
            color = MaterialTheme.colorScheme.outline,
            style = MaterialTheme.typography.labelSmall
        )
    }

    // SOP 说明弹窗
    if (showSop) {
        SopDialog(onDismiss = { showSop = false })
    }
}

// ── 中转诊断小字：当前中转地址与脱敏后的密钥 ─────────────────────────────────────────
@Composable
private fun RelayDiagLine(relayBase: String, relayKeyMasked: String) {
    // A blank relay address shows a placeholder instead of an empty gap.
    val shown = if (relayBase.isBlank()) "（未设置）" else relayBase
    Text(
        text = "当前中转：$shown｜密钥 $relayKeyMasked",
        color = MaterialTheme.colorScheme.outline,
        style = MaterialTheme.typography.labelSmall,
    )
}

// ── 网络/中转连接状态行 ─────────────────────────────────────────
@Composable
private fun ConnStatusLine(text: String) {
    // Uses a fixed red rather than a theme color, so it looks the same in every color scheme.
    Text(
        text = text,
        color = Color(0xFFD32F2F),
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.labelSmall,
    )
}

// ── 设备模式切换 ─────────────────────────────────────────────
@Composable
private fun ModeChips(deviceMode: String, onSelect: (String) -> Unit) {
    // Stateless: the caller owns the selection. A mode string other than "pda" or "phone" leaves
    // both chips unselected.
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        Text(
            "设备模式*",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
        Spacer(Modifier.width(12.dp))
        FilterChip(
            selected = deviceMode == "pda",
            onClick = { onSelect("pda") },
            label = { Text("PDA（老版）") },
        )
        Spacer(Modifier.width(8.dp))
        FilterChip(
            selected = deviceMode == "phone",
            onClick = { onSelect("phone") },
            label = { Text("手机") },
        )
    }
}

/**
 * Runs one relogin attempt for the retry button. It raises the shared retrying flag and then maps
 * each TjpzApp.DeviceReloginResult to a UI change, lowering the flag in every branch. On SUCCESS
 * onLoggedIn runs before the flag drops. On BINDING_REJECTED the stored binding is cleared and
 * bound is set false, which moves the screen to automatic pairing. On NETWORK_FAIL a short toast
 * is shown and the screen stays as it is.
 */
private class ReloginRunner(
    private val app: TjpzApp,
    private val onLoggedIn: () -> Unit,
    private val context: Context,
    private val retrying: MutableState<Boolean>,
    private val bound: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        retrying.value = true
        when (app.attemptDeviceRelogin()) {
            TjpzApp.DeviceReloginResult.SUCCESS -> {
                onLoggedIn()
                retrying.value = false
            }
            TjpzApp.DeviceReloginResult.BINDING_REJECTED -> {
                app.prefs().clearBinding()
                bound.value = false
                retrying.value = false
            }
            TjpzApp.DeviceReloginResult.NETWORK_FAIL -> {
                Toast.makeText(context, "仍连接失败，请检查网络", Toast.LENGTH_SHORT).show()
                retrying.value = false
            }
        }
    }
}

/**
 * Stores the server base with surrounding whitespace trimmed, then the device mode. The server
 * base is read from the shared state when the runner is invoked, not when it is constructed.
 */
private class SaveSettingsRunner(
    private val app: TjpzApp,
    private val mode: String,
    private val serverBase: MutableState<String>,
) {
    suspend operator fun invoke() {
        app.prefs().setServerBase(serverBase.value.trim())
        app.prefs().setDeviceMode(mode)
    }
}

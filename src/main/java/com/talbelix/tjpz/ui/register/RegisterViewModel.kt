package com.talbelix.tjpz.ui.register

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.talbelix.tjpz.TjpzApp
import com.talbelix.tjpz.data.local.BoxMediaHelper
import com.talbelix.tjpz.domain.CustomerMatcher
import com.talbelix.tjpz.domain.ScanGate
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class RegisterViewModel(app: Application) : AndroidViewModel(app) {
    private val appContext = getApplication<TjpzApp>()
    private val _state = MutableStateFlow(RegisterUiState())
    val state: StateFlow<RegisterUiState> = _state

    private var carrySnapshot: CarrySnapshot? = null
    private var completing = false
    private var pendingLeave: (() -> Unit)? = null
    private var pendingNewTracking: String? = null
    private var transientNoticeJob: Job? = null

    private val db get() = appContext.database()
    private var initJob: Job? = null

    private var connJob: kotlinx.coroutines.Job? = null

    // 置 false 时先取消在跑的探测，之后不再启动新的。
    private var connPolling = true

    /**
     * connPolling must stay declared above this block: initializers run in declaration order, so
     * otherwise it would still be false here and startConnMonitor would not start.
     */
    init {
        initJob = viewModelScope.launch {
            // 拉取预警规则
            val rules = appContext.cacheRepository().alertRules()
            _state.update { it.copy(alertRules = rules) }
            // 清理遗留草稿：仍为 DRAFT 状态的包裹连同其文件一并删除，单个删除失败不影响其余。
            runCatching {
                db.packageDao().refundDrafts().forEach { d ->
                    val p = db.packageDao().getById(d.id)
                    // Status is re-read so a package that left DRAFT after the list was taken is
                    // kept.
                    if (p != null && p.status == "DRAFT") runCatching { BoxMediaHelper.deletePackageWithFiles(db, d.id) }
                }
            }
            // 新建空白草稿并载入
            val pkg = appContext.syncRepository().newDraftPackage(null, null, null, null)
            loadPackage(pkg)
        }
        startConnMonitor()
    }

    private val scanGate = ScanGate()

    fun setConnPolling(enabled: Boolean) {
        // Returns early on the same value, so enabling twice does not restart the loop and run an
        // extra check.
        if (connPolling == enabled) return
        connPolling = enabled
        if (enabled) startConnMonitor() else { connJob?.cancel(); connJob = null }
    }

    private fun startConnMonitor() {
        // Cancels any earlier loop so at most one runs.
        connJob?.cancel()
        if (!connPolling) return
        connJob = viewModelScope.launch {
            while (connPolling) {
                checkChannelAndReport()
                delay(60_000L)
            }
        }
    }

    // 中转可连但不能上传时上报一次“中转通道异常”；恢复后上报空内容清除。
    private suspend fun checkChannelAndReport() {
        // A failed check skips this round and leaves the reported flag unchanged; the next try
        // comes 60 s later.
        val st = runCatching { appContext.syncRepository().checkConnections() }.getOrNull() ?: return
        val bad = st.relayOk && !st.relayUploadOk
        // Reports only when the state changes, so a lasting fault is sent once, not every minute;
        // empty text clears it.
        if (bad && !relayChannelBadReported) {
            relayChannelBadReported = true
            appContext.syncRepository().reportChannelAnomaly(
                android.os.Build.MODEL ?: "phone", "中转上传通道异常（中转连续上传失败）")
        } else if (!bad && relayChannelBadReported) {
            relayChannelBadReported = false
            appContext.syncRepository().reportChannelAnomaly(android.os.Build.MODEL ?: "phone", "")
        }
    }
    private var relayChannelBadReported = false

    override fun onCleared() {
        connJob?.cancel()
        super.onCleared()
    }

    private fun displayOf(code: String?, alias: String?): String =
        if (code.isNullOrBlank() || alias.isNullOrBlank()) code.orEmpty() else "$code($alias)"

    /** 从“编码(别名)”解析出编码/别名；编码为空白时两者均为 null。 */
    private fun customerPairOf(s: String?): Pair<String?, String?> {
        val (code, alias) = CustomerMatcher.parseComposite(s)
        return code.ifBlank { null } to if (code.isBlank()) null else alias
    }

}

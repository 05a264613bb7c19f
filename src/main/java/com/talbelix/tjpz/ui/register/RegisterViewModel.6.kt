package com.talbelix.tjpz.ui.register

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.talbelix.tjpz.domain.CustomerCandidate
import com.talbelix.tjpz.domain.ScanGate
import com.talbelix.tjpz.domain.TrackingRuleEngine
import com.talbelix.tjpz.ui.common.SoundFx
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class RegisterViewModel(application: Application) : AndroidViewModel(application) {

    private val _state = MutableStateFlow(RegisterUiState())

    /** 初始化任务；单号扫描与仓位提交前先等待其完成 */
    private var initJob: Job? = null

    private val scanGate = ScanGate()

    /** 清空客户补全建议列表，关闭下拉 */
    fun dismissCustomerSuggestions() {
        _state.update { it.copy(customerSuggestions = emptyList()) }
    }

    /** 选中补全候选后按其显示文本提交客户输入 */
    fun selectCustomerSuggestion(candidate: CustomerCandidate) {
        commitCustomerInput(candidate.display)
    }

    fun setLocationInput(v: String) {
        viewModelScope.launch { applyLocationInput(v) }
    }

    fun setTrackingInput(v: String) {
        // Null from normalize becomes an empty string.
        val normalized = TrackingRuleEngine.normalize(v).orEmpty()
        _state.update { it.copy(trackingInput = normalized) }
    }

    fun setSkuInput(v: String) {
        // Locale.ROOT keeps the case mapping independent of the device language.
        _state.update { it.copy(skuInput = v.uppercase(Locale.ROOT)) }
    }

    /**
     * 统一扫码入口：先清洗，再按当前 scanTarget 分发：
     * - TRACKING：形如 SKU 的改走 SKU，否则按单号处理
     * - SKU / LOCATION / CUSTOMER：各走对应处理
     */
    fun onBarcodeScanned(raw: String) {
        val norm = TrackingRuleEngine.normalizeScanned(raw)
        val text = norm.value
        if (text.isEmpty()) {
            // 清洗后为空：提示后不改状态
            showToast("条码内容异常，请重新扫描", SoundFx.Kind.ERROR)
            return
        }
        // Dirty input is only warned about. The cleaned value still proceeds.
        if (norm.dirty) {
            // 含异常字符：提示重扫，但仍按清洗结果继续
            showToast("扫描结果含异常字符，请对准条码重新扫描", SoundFx.Kind.ERROR)
        }
        when (_state.value.scanTarget) {
            ScanTarget.TRACKING -> {
                // In TRACKING mode, SKU-like text goes to SKU handling so it is never stored as a
                // tracking number.
                if (TrackingRuleEngine.isSkuLike(text)) {
                    showToast("已识别为 SKU: $text")
                    onSkuScanned(text)
                } else {
                    onTrackingScanned(text)
                }
            }
            ScanTarget.SKU -> onSkuScanned(text)
            ScanTarget.LOCATION -> onLocationScanned(text)
            ScanTarget.CUSTOMER -> commitCustomerInput(text)
        }
    }

    /** 单号长度须在 13~40 位之间，否则报错提示并拒绝录入 */
    private fun trackingLengthGuard(v: String): Boolean {
        // The bounds are inclusive: 13 and 40 pass, 12 and 41 are rejected.
        if (v.length in 13..40) return true
        val msg = "单号长度异常（${v.length} 位），不予录入（应为 13~40 位）"
        SoundFx.playError(msg)
        showTransientNotice(msg)
        return false
    }

    /**
     * 等待初始化完成后，在 scanGate 中串行处理单号。
     */
    private fun onTrackingScanned(raw: String) {
        viewModelScope.launch {
            // Init is awaited outside the gate, so waiting for it does not hold scanGate against
            // SKU or location scans.
            initJob?.join()
            scanGate.serialized { trackingScanLocked(raw) }
        }
    }

    fun submitSkuInput(raw: String) = onSkuScanned(raw)

    fun submitLocationInput(raw: String) {
        viewModelScope.launch {
            initJob?.join()
            val location = TrackingRuleEngine.normalizeLocationCode(raw)
            if (location == null) {
                _state.update {
                    it.copy(
                        locationInput = "",
                        committedLocation = "",
                        locationConfirmed = false,
                    )
                }
                // An invalid code also clears the location already saved on the current package
                // and persists that, so a bad entry removes the stored location instead of keeping
                // it.
                _state.value.currentPkg?.let { pkg ->
                    pkg.locationCode = null
                    db.packageDao().upsert(pkg)
                }
                return@launch
            }
            // Passes the raw text on. onLocationScanned itself does not join initJob, so this
            // submit path is the one that waits for init.
            onLocationScanned(raw)
        }
    }

    fun submitTrackingInput(raw: String) {
        val cleaned = TrackingRuleEngine.normalize(raw).orEmpty()
        when {
            cleaned.isBlank() -> commitTrackingRemoved()
            TrackingRuleEngine.isSkuLike(cleaned) -> {
                showToast("已识别为 SKU: $cleaned")
                onSkuScanned(cleaned)
            }
            else -> onTrackingScanned(cleaned)
        }
    }

    /**
     * 清空当前包的单号：草稿包把 trackingNo 置 null 并保存；
     * 非草稿包不改动，只复位单号输入。
     */
    private fun commitTrackingRemoved() {
        viewModelScope.launch {
            val s = _state.value
            val pkg = s.currentPkg ?: return@launch
            val oldTrack = pkg.trackingNo
            // There is nothing saved to clear, so only the input is reset and no database write
            // happens.
            if (oldTrack.isNullOrBlank()) {
                _state.update { it.copy(trackingInput = "") }
                return@launch
            }
            when (pkg.status) {
                "DRAFT" -> {
                    pkg.trackingNo = null
                    pkg.updatedAt = System.currentTimeMillis()
                    db.packageDao().upsert(pkg)
                    _state.update { it.copy(currentPkg = pkg, trackingInput = "", committedTracking = "") }
                }
                else -> {
                    // A non-draft package keeps its number. committedTracking is reset to the
                    // stored value, so the UI shows the saved number again.
                    val trackingNo = pkg.trackingNo
                    _state.update {
                        it.copy(
                            trackingInput = "",
                            committedTracking = trackingNo.orEmpty(),
                        )
                    }
                }
            }
        }
    }

    private fun onSkuScanned(raw: String) {
        viewModelScope.launch {
            // Unlike tracking scans, SKU scans do not wait for initJob.
            scanGate.serialized { skuScanLocked(raw) }
        }
    }


    private fun onLocationScanned(raw: String) {
        viewModelScope.launch {
            scanGate.serialized { locationScanLocked(raw) }
        }
    }

}

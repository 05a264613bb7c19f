package com.talbelix.tjpz.ui.register

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.talbelix.tjpz.data.local.BoxMediaHelper
import com.talbelix.tjpz.data.local.LocalPackageEntity
import com.talbelix.tjpz.domain.AlertMatcher
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class RegisterViewModel(application: Application) : AndroidViewModel(application) {

    private var carrySnapshot: CarrySnapshot? = null
    private var pendingLeave: (() -> Unit)? = null
    private var pendingNewTracking: String? = null

    private val _state = MutableStateFlow(RegisterUiState())
    private var initJob: Job? = null

    private fun showLeaveConfirm(onLeave: () -> Unit, message: String) {
        pendingLeave = onLeave
        _state.update {
            it.copy(
                leaveConfirmVisible = true,
                leaveConfirmMessage = message,
            )
        }
    }

    fun confirmLeave() {
        if (!_state.value.leaveConfirmVisible) return
        _state.update { it.copy(leaveConfirmVisible = false) }
        // The action is taken and cleared before launching, so repeated confirms cannot run it
        // twice.
        val action = pendingLeave ?: return
        pendingLeave = null
        viewModelScope.launch {
            // Wait for any in-flight initialisation so currentPkg reflects the fully loaded
            // package before deciding between deleting and restoring.
            initJob?.join()
            val pkg = _state.value.currentPkg
            // A package still in DRAFT is discarded outright, so the carry snapshot is not
            // restored for it.
            if (pkg != null && pkg.status == "DRAFT") {
                deleteDraftAndReset(pkg.id)
                action()
                return@launch
            }
            // A failed restore is ignored so the workspace is still reset and the leave action
            // still runs.
            runCatching { restoreCarrySnapshot() }
            resetWorkspaceForLeave()
            action()
        }
    }

    fun cancelLeave() {
        pendingLeave = null
        _state.update { it.copy(leaveConfirmVisible = false) }
    }

    private suspend fun deleteDraftAndReset(pkgId: String) {
        // Re-read from the database, because the in-memory status may be stale; anything no longer
        // DRAFT is kept and only the workspace is reset.
        val pkg = db.packageDao().getById(pkgId)
        if (pkg == null || pkg.status != "DRAFT") {
            resetWorkspaceForLeave()
            return
        }
        // Deletion failures are swallowed; the reset below always happens.
        runCatching { BoxMediaHelper.deletePackageWithFiles(db, pkgId) }
        resetWorkspaceForLeave()
    }

    private fun resetWorkspaceForLeave() {
        carrySnapshot = null
        pendingNewTracking = null
        pendingLeave = null
        clearCurrentPkg()
    }

    private suspend fun loadPackage(pkg: LocalPackageEntity) {
        val items = db.itemDao().byPackage(pkg.id)
        // Media marked pendingDelete stays hidden from the list.
        val media = db.mediaDao().byPackage(pkg.id).filter { !it.pendingDelete }
        _state.update {
            it.copy(
                currentPkg = pkg,
                items = items,
                mediaList = media,
                scanValue = "",
                boxInput = "",
                qtyInput = "",
                noteInput = "",
                customerInput = displayOf(pkg.customerCode, pkg.codeAlias),
                locationInput = pkg.locationCode ?: "",
                trackingInput = pkg.trackingNo ?: "",
                skuInput = items.lastOrNull()?.sku ?: "",
                customerAlert = resolveCustomerAlert(pkg.customerCode),
                locationAlert = null,
                trackingAlert = null,
                isDuplicate = false,
                dupValue = null,
                dupHint = "",
            )
        }
    }

    private fun resolveCustomerAlert(customerCode: String?): String? {
        if (customerCode.isNullOrBlank()) return null
        // Only the first matching rule's message is shown; blank codes never raise an alert.
        val hit = AlertMatcher.matchCustomerCode(_state.value.alertRules, customerCode).firstOrNull()
        return hit?.rule?.message
    }

    fun setScanTarget(target: ScanTarget) = _state.update { it.copy(scanTarget = target) }

    fun setCustomerInput(v: String) {
        viewModelScope.launch {
            _state.update { it.copy(customerInput = v, customerAlert = resolveCustomerAlert(v)) }
        }
    }
}

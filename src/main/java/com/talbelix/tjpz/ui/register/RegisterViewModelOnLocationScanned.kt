package com.talbelix.tjpz.ui.register

import androidx.lifecycle.viewModelScope
import com.talbelix.tjpz.domain.CompletionLocationPolicy
import com.talbelix.tjpz.domain.ReconcileLocationFillPolicy
import com.talbelix.tjpz.domain.TrackingRuleEngine

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

fun RegisterViewModel.onLocationScanned(raw: String) { // 写入/覆盖内部位置码
    viewModelScope.launch(Dispatchers.IO) {
        val pkg = resolveCurrentPkg()
        // An unparseable scan is dropped before anything is written.
        val locationCode = TrackingRuleEngine.normalizeLocationCode(raw) ?: return@launch
        val currentItems = db.itemDao().byPackage(pkg.id)
        val oldLocationCode = pkg.locationCode.takeUnless { it.isNullOrBlank() }
        val shouldCompleteFlow = CompletionLocationPolicy.shouldTriggerOnLocationChange(
            oldLocationCode,
            locationCode,
            isReconcileFlow(pkg, currentItems),
        )
        // When triggered, the box completes under the new code and the location writes below are
        // skipped.
        if (shouldCompleteFlow) {
            completeReconcileAndOpenNew(pkg.id, locationCode)
            return@launch
        }
        val media = activeMedia(pkg.id)
        // Orphan: items exist but no customer code, tracking number or active media.
        val isOrphanPackage = pkg.customerCode.isNullOrBlank() && pkg.trackingNo.isNullOrBlank() && currentItems.isNotEmpty() && media.isEmpty()
        val locationFillTargetIds = ReconcileLocationFillPolicy.fillTargets(isOrphanPackage, oldLocationCode, locationCode, currentItems)
        if (locationFillTargetIds.isNotEmpty()) {
            locationFillTargetIds.forEach { itemId -> db.itemDao().updateLocation(itemId, locationCode) } // copy the scanned code onto each target item
        }
        // The flag is true only when an existing non-blank code changes to a different one.
        applyLocationCode(pkg, locationCode, oldLocationCode != null && oldLocationCode != locationCode)
        if (locationFillTargetIds.isNotEmpty()) {
            _state.update { it.copy(items = db.itemDao().byPackage(pkg.id)) }
        }
    }
}

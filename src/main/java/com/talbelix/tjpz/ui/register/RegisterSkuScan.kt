package com.talbelix.tjpz.ui.register

import com.talbelix.tjpz.data.local.LocalItemEntity
import com.talbelix.tjpz.domain.AlertMatcher
import com.talbelix.tjpz.domain.TimelineRules
import com.talbelix.tjpz.domain.TrackingRuleEngine
import kotlinx.coroutines.flow.update
import java.util.UUID

/**
 * 把扫描到的 SKU 原值写入本机时间轴。
 *
 * 规则：
 * - 处理前先问提醒：命中 SKU 规则就把 message 设进 bannerMessage。
 * - 由 TimelineRules 在当前定位（若有）下挑选要累加的条目；找不到可累加的条目才新建一条。
 *
 * 注意：这里不校验定位必填。
 */
internal suspend fun RegisterViewModel.processScannedSku(raw: String) {
    val pkg = resolveCurrentPkg()
    val normalized = TrackingRuleEngine.normalizeScanned(raw).value.uppercase()
    // An empty scan writes nothing and raises no alert.
    if (normalized.isEmpty()) return

    // SKU 提醒命中 → bannerMessage 显示
    val hits = AlertMatcher.matchSku(_state.value.alertRules, normalized)
    if (hits.isNotEmpty()) {
        // Only the first hit's message is shown.
        _state.update { it.copy(bannerMessage = hits.first().rule.message) }
    }

    // A blank location counts as none, so it is stored as null.
    val activeLoc = pkg.locationCode?.takeIf { it.isNotBlank() }

    val items = db.itemDao().byPackage(pkg.id)
    val match = TimelineRules.pickAccumulateTarget(items, normalized, activeLoc)

    if (match == null) {
        // An empty package has no max seq, so the first item gets seq 1.
        val maxSeq = db.itemDao().maxSeq(pkg.id) ?: 0
        db.itemDao().upsert(
            LocalItemEntity(
                id = UUID.randomUUID().toString(),
                packageId = pkg.id,
                skuValue = normalized,
                qty = 1,
                seq = maxSeq + 1,
                locationCode = activeLoc,
            ),
        )
    } else {
        // Accumulating also moves the item to the end of the timeline: with a max seq of 5, the
        // hit item gets qty+1 and seq 6.
        val nextSeq = (db.itemDao().maxSeq(pkg.id) ?: 0) + 1
        db.itemDao().updateQtyAndSeq(match.id, match.qty + 1, nextSeq)
    }

    val updated = db.itemDao().byPackage(pkg.id)
    _state.update {
        it.copy(items = updated, locationInput = "", skuInput = normalized, skuInputError = false)
    }
    showToast(if (activeLoc != null) "SKU: $normalized @ $activeLoc" else "SKU: $normalized")
}

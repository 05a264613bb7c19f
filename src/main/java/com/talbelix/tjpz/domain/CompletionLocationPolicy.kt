/*
 * Decides, from a box's items, its box location and flags for linked customer, tracking and media,
 * which items get the box location filled in or replaced, and whether the box location is kept or
 * a notice shown. resolve tries its cases in a fixed order and returns at the first match, so
 * reordering them changes results. shouldTriggerOnLocationChange is a separate check with no
 * shared state.
 */
package com.talbelix.tjpz.domain

import com.talbelix.tjpz.data.local.LocalItemEntity

/**
 * 完成扫描库位决策纯函数（可单测）。
 *
 * 输入是当前箱的明细 + 箱库位 + 本箱关联状态，输出一个 [Decision]。
 */
object CompletionLocationPolicy {

    /**
     * 库位决策结果。
     */
    data class Decision(
        val fillItemIds: List<String> = emptyList(),     // 需填入箱库位的明细 id
        val replaceItemIds: List<String> = emptyList(),  // 需把原库位改为箱库位的明细 id
        val keepBoxLocation: Boolean = false,            // true=保留箱库位
        val showNotice: Boolean = false                  // true=展示提示
    )

    /**
     * @param hasCustomer 本箱已关联客户
     * @param hasTracking 本箱已识别运单/跟踪
     * @param hasMedia    本箱已有素材
     * @param isRepeat    是否为重复扫描
     * @param lastScanWasLocation 当前这次扫描是否是库位码
     * @param boxLocation 箱库位，null 或空白=未设置
     * @param items       本箱明细
     */
    fun resolve(
        hasCustomer: Boolean,
        hasTracking: Boolean,
        hasMedia: Boolean,
        isRepeat: Boolean,
        lastScanWasLocation: Boolean,
        boxLocation: String?,
        items: List<LocalItemEntity>
    ): Decision {
        /**
         * A null or blank box location returns an all-default Decision: nothing filled or
         * replaced, not kept, no notice.
         */
        if (boxLocation.isNullOrBlank()) return Decision()
        val targetLoc = boxLocation

        // 有运单且刚扫库位码：唯一明细已在其他库位时，改为箱库位并保留箱库位
        if (hasTracking && lastScanWasLocation) {
            val only = items.singleOrNull()
            // A blank location counts as none, so a blank item is not replaced here and falls
            // through to the later fill rules.
            val existing = only?.locationCode?.takeIf { it.isNotBlank() }
            if (only != null && existing != null && existing != targetLoc) {
                // Example: tracking present, location just scanned, one item at "B2", box at "A1":
                // replace that item and keep "A1". This runs before the repeat rule, so it also
                // wins on repeats.
                return Decision(replaceItemIds = listOf(only.id), keepBoxLocation = true)
            }
        }

        // 重复扫描且没有明细位于箱库位：仅当唯一明细数量为 1 且库位为空时填入，保留箱库位
        val hasTargetMatch = items.any { it.locationCode == targetLoc }
        /**
         * The match uses exact string equality, so "a1" does not match "A1".
         */
        if (isRepeat && !hasTargetMatch) {
            val only = items.singleOrNull()
            // With several items, or a quantity other than 1, nothing is filled but the box
            // location is still kept.
            val fill = if (only != null && only.qty == 1 &&
                (only.locationCode.isNullOrBlank())
            ) listOf(only.id) else emptyList()
            return Decision(fillItemIds = fill, keepBoxLocation = true)
        }

        // 非重复、刚扫库位码、多条明细且有关联：只保留箱库位，不改动任何明细
        if (!isRepeat && lastScanWasLocation && items.size > 1 &&
            (hasCustomer || hasTracking)
        ) {
            return Decision(keepBoxLocation = true)
        }

        // 无任何关联(客户/运单/素材)：所有空库位明细填入箱库位并提示
        val emptyLocItems = items.filter { it.locationCode.isNullOrBlank() }
        /**
         * Filled with a notice, and keepBoxLocation stays false.
         */
        if (emptyLocItems.isNotEmpty() && !hasCustomer && !hasTracking && !hasMedia) {
            return Decision(
                fillItemIds = emptyLocItems.map { it.id },
                showNotice = true
            )
        }

        // 有关联(客户/运单)且非重复：填入空库位明细
        if (emptyLocItems.isNotEmpty() && (hasCustomer || hasTracking) && !isRepeat) {
            // Example: customer linked, not a repeat, two items with empty locations: both are
            // filled and keepBoxLocation is false.
            return Decision(
                fillItemIds = emptyLocItems.map { it.id },
                keepBoxLocation = items.size == 1 // 仅单明细时保留箱库位
            )
        }

        // 唯一明细已在箱库位：有关联时保留箱库位
        val only = items.singleOrNull()
        if (only != null && only.locationCode == targetLoc) {
            if (hasCustomer || hasTracking) return Decision(keepBoxLocation = true)
            return Decision()
        }

        return Decision()
    }

    /**
     * 箱库位已存在、新库位码与之不同且处于对账(isReconcile)时触发。
     */
    fun shouldTriggerOnLocationChange(
        prevLocation: String?,
        newCode: String,
        isReconcile: Boolean
    ): Boolean {
        // A null previous location never triggers. Comparison is exact and case-sensitive.
        return prevLocation != null && prevLocation != newCode && isReconcile
    }
}

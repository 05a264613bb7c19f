/*
 * Pure helpers over local item and media entities: orderTimeline wraps both kinds in OrderedRow so
 * one list can hold them, and pickAccumulateTarget and resolveCaptureTarget choose which existing
 * item a new scan or capture attaches to.
 */
package com.talbelix.tjpz.domain

import com.talbelix.tjpz.data.local.LocalItemEntity
import com.talbelix.tjpz.data.local.LocalMediaEntity

/**
 * 单据时间线排序，纯函数，无 Android 依赖。
 *
 * 每个物品与其绑定的照片/视频成组（组内物品在前，媒体按 seq 升序），
 * 组以组内最大 seq 为键倒序排列；未绑定物品的媒体各自单独成组。
 */
object TimelineRules {

    /**
     * A shared seq lets a group compute its key without caring whether a row is an item or a media
     * entry.
     */
    sealed interface OrderedRow {
        val seq: Int
        data class Item(val entity: LocalItemEntity) : OrderedRow {
            override val seq: Int get() = entity.seq
        }
        data class Media(val entity: LocalMediaEntity) : OrderedRow {
            override val seq: Int get() = entity.seq
        }
    }

    fun orderTimeline(items: List<LocalItemEntity>, media: List<LocalMediaEntity>): List<OrderedRow> {
        data class Group(val key: Int, val rows: List<OrderedRow>)

        val groups = mutableListOf<Group>()
        for (item in items) {
            val bound = media.filter { it.itemId == item.id }.sortedBy { it.seq }
            val rows = mutableListOf<OrderedRow>()
            rows += OrderedRow.Item(item)
            rows += bound.map { OrderedRow.Media(it) }
            /**
             * Example: an item with seq 3 and bound media with seq 5 and 8 gets key 8, so the
             * group moves up when newer media is bound.
             */
            groups += Group(rows.maxOf { it.seq }, rows)
        }
        for (m in media.filter { it.itemId == null }.sortedBy { it.seq }) {
            groups += Group(m.seq, listOf(OrderedRow.Media(m)))
        }
        // sortedByDescending is stable, so groups with equal keys keep insertion order, with item
        // groups ahead of unbound media.
        return groups.sortedByDescending { it.key }.flatMap { it.rows }
    }

    /**
     * Returns the match nearest the end of the list, and a null locationCode matches only items
     * whose locationCode is also null.
     */
    fun pickAccumulateTarget(items: List<LocalItemEntity>, sku: String, locationCode: String?): LocalItemEntity? =
        items.lastOrNull { it.sku == sku && it.locationCode == locationCode }

    fun resolveCaptureTarget(lastItem: LocalItemEntity?): String? = lastItem?.id
}

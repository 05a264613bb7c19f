/*
 * Picks which items get a newly entered location code: only on the reconcile face, with no
 * previous location and a non-blank new code.
 */
package com.talbelix.tjpz.domain

import com.talbelix.tjpz.data.local.LocalItemEntity

object ReconcileLocationFillPolicy {

    fun fillTargets(
        isReconcileFace: Boolean,
        prevLocation: String?,
        newCode: String,
        items: List<LocalItemEntity>,
    ): List<String> {
        if (!isReconcileFace) return emptyList()
        if (!prevLocation.isNullOrBlank()) return emptyList()
        if (newCode.isBlank()) return emptyList()
        // Only items that still lack a location are filled.
        return items.filter { it.locationCode.isNullOrBlank() }.map { it.id }
    }
}

/*
 * Deletes a draft package and its files, swallowing any failure.
 */
package com.talbelix.tjpz.ui.asn

import com.talbelix.tjpz.data.local.BoxMediaHelper

private suspend fun AsnSortViewModel.dropDraftForBox(slot: String?, boxNo: String) = runCatching {
    // A non-null slot wins; a blank box number skips the lookup.
    val pid = slot ?: boxNo.takeIf { it.isNotBlank() }
        ?.let { db.packageDao().findUnsyncedByBox("asn", it)?.id }
    if (pid != null) BoxMediaHelper.deletePackageWithFiles(db, pid)
}.let { }
